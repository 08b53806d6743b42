/*
 * Gives views typed identifiers: a UUID-backed id with JSON and tapir schema support and random
 * generation, a non-empty string name, and a two-case kind enum that GraphQL derives and the
 * database reads back by name.
 */
package io.alrelin.devtools.api.common.types

import caliban.schema.{ArgBuilder, Schema}
import doobie.Meta
import enumeratum.*
import extensions.{Extended, ExtendedSub}
import io.circe.{Codec, Decoder, Encoder}
import zio.prelude.{Assertion, Newtype, Subtype}

import java.util.UUID

object view:

  object ViewId extends Newtype[UUID] with Extended[UUID]:

    /**
     * Decoding wraps any UUID without checks, and encoding unwraps it.
     */
    given Codec[ViewId] = Codec.from(Decoder.decodeUUID, Encoder.encodeUUID).iemap(uuid => Right(wrap(uuid)))(unwrap)

    given sttp.tapir.Schema[ViewId] =
      sttp.tapir.Schema.schemaForUUID.map(uuid => Some(wrap(uuid)))(unwrap)

    def random: zio.UIO[Type] = zio.Random.nextUUID.map(wrap)

  type ViewId = ViewId.Type

  object ViewName extends Subtype[String] with ExtendedSub[String]:
    /**
     * Construction rejects only the empty string, so a name of a single space passes.
     */
    override def assertion: Assertion[String] = Assertion.notEqualTo("")

  type ViewName = ViewName.Type

  sealed trait ViewKind extends EnumEntry

  case object ViewKind extends Enum[ViewKind] {
    given viewKindArgBuilder: ArgBuilder[ViewKind] = ArgBuilder.Auto.derived
    given viewKindSchema: Schema[Any, ViewKind] = Schema.Auto.derived

    case object Consumer extends ViewKind
    case object Producer extends ViewKind

    // stored in the database as the entry name string
    implicit val doobiMeta: Meta[ViewKind] =
      // A stored string that matches no entry, such as "Reader", gives a Left, so the row read
      // fails.
      Meta[String].tiemap(s => ViewKind.withNameOption(s).toRight(s"Unknown IndexKind $s"))(_.entryName)

    /**
     * findValues collects Consumer and Producer, the entries that withNameOption searches.
     */
    val values: IndexedSeq[ViewKind] = findValues
  }
