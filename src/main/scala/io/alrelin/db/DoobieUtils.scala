/*
 * Shared doobie plumbing: a mixin that runs a repository's queries in a transaction, a layer
 * builder from a datasource, an IN fragment over non-empty sets, and `Meta` instances for memeid
 * UUIDs and jsonb objects.
 */
package io.alrelin.db

import cats.Show
import cats.data.NonEmptyList
import doobie.{ConnectionIO, Fragment, Fragments, Meta, Put}
import io.circe.{Json, JsonObject}
import io.github.gaelrenoux.tranzactio.doobie.{Database, TranzactIO, tzio}
import org.postgresql.util.PGobject
import zio.prelude.NonEmptySet
import zio.{Tag, UIO, URLayer, ZLayer}

import javax.sql.DataSource

/** Runs the repositories' queries, each call in one transaction; database failures are defects. */
trait DoobieUtils {
  def database: Database

  /**
   * Lifts the doobie program into TranzactIO, then uses the overload below.
   */
  def run[A](query: ConnectionIO[A]): UIO[A] = run(tzio(query))

  /**
   * `orDie` turns query errors into defects, and `transactionOrDie` does the same for connection
   * and commit errors, hence the `UIO`.
   */
  def run[A](query: TranzactIO[A]): UIO[A] = database.transactionOrDie(query.orDie)
}

object DoobieUtils {

  def buildLayer[R: Tag, A: Tag](datasource: R => DataSource)(make: Database => A): URLayer[R, A] =
    // Extracts the `DataSource` from R, builds a `Database` on it, then hands it to `make`. One
    // `Database` is built per layer.
    ZLayer.fromFunction(datasource) >>> Database.fromDatasource >>> ZLayer.fromFunction(make)

  object CustomFragments {
    def in[A: Put](column: Fragment, values: NonEmptySet[A]): Fragment =
      // The set is non-empty, so `fromListUnsafe` cannot throw and the IN list is never empty.
      Fragments.in(column, NonEmptyList.fromListUnsafe(values.toList))
  }

  object Implicits {
    /**
     * Maps a PostgreSQL uuid column to a memeid UUID by way of java.util.UUID, in both directions.
     */
    implicit val memeid4sUuidMeta: Meta[memeid4s.UUID] = doobie.postgres.implicits.UuidType.timap(memeid.UUID.fromUUID)(_.asJava)

    /** A JSON object in a `jsonb` column. */
    implicit val jsonObjectMeta: Meta[JsonObject] = {
      implicit val show: Show[PGobject] = Show.fromToString
      Meta.Advanced
        .other[PGobject]("jsonb")
        .tiemap(o => io.circe.parser.parse(o.getValue).left.map(_.message).flatMap(_.asObject.toRight("not a JSON object")))(
          json => {
            // On write, the object is stored as compact JSON in a `PGobject` typed jsonb.
            val o = new PGobject()
            o.setType("jsonb")
            o.setValue(Json.fromJsonObject(json).noSpaces)
            o
          }
        )
    }
  }
}
