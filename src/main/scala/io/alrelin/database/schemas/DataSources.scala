/*
 * Builds the PostgreSQL `DataSource`s for the console and admin schemas from the same environment
 * settings. Each layer loads the settings itself and wraps its own `PGSimpleDataSource`, so both
 * point at the same database unless the environment differs between loads.
 */
package io.alrelin.database.schemas

import org.postgresql.ds.PGSimpleDataSource
import zio.config.*
import zio.{Config, ConfigProvider, ZLayer}

import javax.sql.DataSource

/** The PostgreSQL database holding the `cdk_console` schema. */
final case class ConsoleDataSource(datasource: DataSource)

object ConsoleDataSource {
  /**
   * Fails with `Config.Error` only when a variable is present but unparsable, such as a
   * non-numeric DB_PORT.
   */
  val layer: ZLayer[Any, Config.Error, ConsoleDataSource] = ZLayer.fromZIO(DatabaseSettings.dataSource.map(ConsoleDataSource(_)))
}

/** The PostgreSQL database holding the `cdk_admin` schema. */
final case class AdminDataSource(datasource: DataSource)

object AdminDataSource {
  val layer: ZLayer[Any, Config.Error, AdminDataSource] = ZLayer.fromZIO(DatabaseSettings.dataSource.map(AdminDataSource(_)))
}

/** Connection settings from the environment, defaulting to a local database `console`. */
private[schemas] object DatabaseSettings {
  /**
   * Every variable has a default, so a missing variable never fails the load.
   */
  private val config =
    (Config.string("DB_HOST").withDefault("localhost") ++
      Config.int("DB_PORT").withDefault(5432) ++
      Config.string("DB_NAME").withDefault("console") ++
      Config.string("DB_USER").withDefault("console") ++
      Config.secret("DB_PASSWORD").withDefault(Config.Secret("console")))

  /**
   * The values arrive as a tuple in the order the configs were joined with `++`: host, port, name,
   * user, password.
   */
  val dataSource = ConfigProvider.fromEnv().load(config).map { case (host, port, name, user, password) =>
    val ds = new PGSimpleDataSource()
    ds.setServerNames(Array(host))
    ds.setPortNumbers(Array(port))
    ds.setDatabaseName(name)
    ds.setUser(user)
    // The secret is opened only here, to hand the password to the driver.
    ds.setPassword(password.stringValue)
    ds: DataSource
  }
}
