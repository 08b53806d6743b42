// Stand-in for tranzactio-doobie (not served for Scala 3 here): doobie queries run on one JDBC connection, in transactions from a DataSource.
package io.github.gaelrenoux.tranzactio

import _root_.doobie.ConnectionIO
import _root_.doobie.implicits.*
import _root_.doobie.util.transactor.{Strategy, Transactor}
import zio.{Exit, Task, URLayer, ZIO, ZLayer}
import zio.interop.catz.*

import javax.sql.DataSource

package object doobie {

  /** One JDBC connection, within its transaction. */
  final class Connection private[doobie] (val jdbc: java.sql.Connection) {

    /** Commit and rollback belong to the transaction, not to the query. */
    private[doobie] val transactor: Transactor[Task] =
      Transactor.strategy.set(Transactor.fromConnection[Task](jdbc, None), Strategy.void)
  }

  type TranzactIO[A] = ZIO[Connection, DbException, A]

  def tzio[A](q: => ConnectionIO[A]): TranzactIO[A] =
    ZIO.serviceWithZIO[Connection](c => ZIO.suspend(q.transact(c.transactor))).mapError(DbException(_))

  trait Database {

    /**
     * Runs `zio` in one transaction: committed when it succeeds, rolled back when it fails. A
     * failure to open, commit, roll back or close the connection is a defect.
     */
    def transactionOrDie[R, E, A](zio: ZIO[Connection & R, E, A]): ZIO[R, E, A]
  }

  object Database {

    val fromDatasource: URLayer[DataSource, Database] = ZLayer.fromFunction(new FromDataSource(_))

    private final class FromDataSource(ds: DataSource) extends Database {

      private val open: Task[Connection] = ZIO.attemptBlocking {
        val jdbc = ds.getConnection()
        jdbc.setAutoCommit(false)
        new Connection(jdbc)
      }

      override def transactionOrDie[R, E, A](zio: ZIO[Connection & R, E, A]): ZIO[R, E, A] =
        ZIO.acquireReleaseWith(open.orDie)(c => ZIO.attemptBlocking(c.jdbc.close()).orDie) { c =>
          zio.provideSomeEnvironment[R](_.add(c)).exit.flatMap {
            case Exit.Success(a)     => ZIO.attemptBlocking(c.jdbc.commit()).orDie.as(a)
            case Exit.Failure(cause) => ZIO.attemptBlocking(c.jdbc.rollback()).orDie *> ZIO.failCause(cause)
          }
        }
    }
  }
}
