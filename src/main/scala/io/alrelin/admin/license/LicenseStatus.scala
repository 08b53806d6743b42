package io.alrelin.admin.license

import zio.{ULayer, ZIO, ZLayer}

final case class LicenseLimits(consoleConnectRestartsLimit: Option[Int])

final case class License(limits: LicenseLimits)

/** The outcome of the licence check, given to the services as a layer. */
sealed trait LicenseStatus

final case class LicenseValid(license: License) extends LicenseStatus

final case class LicenseInvalid(reason: String) extends LicenseStatus

object LicenseStatus {

  /**
   * The key is read from `LICENSE_KEY`. No key is issued for this build and no verifier is shipped, so a
   * present key cannot be verified either: the status is always LicenseInvalid.
   */
  val layer: ULayer[LicenseStatus] = ZLayer.fromZIO(
    ZIO.systemWith(_.env("LICENSE_KEY")).orDie.map {
      case None | Some("") => LicenseInvalid("No licence key")
      case Some(_)         => LicenseInvalid("The licence key cannot be verified")
    }
  )
}
