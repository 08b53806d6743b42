/*
 * Enumerates three schema formats, giving each circe, tapir and doobie codecs keyed by its
 * uppercase name.
 */
package io.alrelin.devtools.api.core.model.schemaregistry.subject

import doobie.Meta
import enumeratum._
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

sealed trait SchemaType extends EnumEntry with EnumEntry.Uppercase

case object SchemaType
    extends Enum[SchemaType]
    with CirceEnum[SchemaType]
    with TapirCodecEnumeratum {

    case object Json extends SchemaType
    case object Protobuf extends SchemaType
    case object Avro extends SchemaType

    override val values: IndexedSeq[SchemaType] = findValues

    /**
     * Reads ignore case, so "avro" gives Avro; unknown text fails the read, and writes store
     * "AVRO".
     */
    implicit val doobieMeta: Meta[SchemaType] = Meta[String].tiemap(s => SchemaType.withNameInsensitiveEither(s).left.map(e => e.toString))(_.entryName)
}
