/*
 * Turns a choice of server check and client authentication into Kafka client SSL properties. The
 * trust part and the identity part are built separately and merged, and their keys never overlap.
 */
package io.alrelin.certificate

/** A certificate or private key, in PEM text. */
final case class PemCertificate(pem: String)

/** The SSL settings of a Kafka client, from PEM certificates. */
object KafkaConnectionProperties {

  sealed trait ServerCertificateCheck

  object ServerCertificateCheck {
    /** Trusts the given CA chain (the client's default trust when empty). */
    final case class CheckChain(maybeCaFullChainCert: List[PemCertificate]) extends ServerCertificateCheck
    case object IgnoreUntrustedCertificate                                  extends ServerCertificateCheck
  }

  sealed trait ClientCertificateAuth

  object ClientCertificateAuth {
    final case class CertAuth(cert: PemCertificate, key: PemCertificate) extends ClientCertificateAuth
    case object NoAuth                                                     extends ClientCertificateAuth
  }

  /**
   * CheckChain(Nil) with NoAuth gives an empty map, which leaves the client defaults in place; a
   * non-empty chain with CertAuth gives five keys.
   */
  def forCertificates(server: ServerCertificateCheck, client: ClientCertificateAuth): Map[String, AnyRef] = {
    val trust: Map[String, AnyRef] = server match {
      case ServerCertificateCheck.CheckChain(Nil) => Map.empty
      case ServerCertificateCheck.CheckChain(chain) =>
        // Each PEM is trimmed and the results are joined with newlines into the single value of
        // the truststore.
        Map("ssl.truststore.type" -> "PEM", "ssl.truststore.certificates" -> chain.map(_.pem.trim).mkString("\n"))
      case ServerCertificateCheck.IgnoreUntrustedCertificate =>
        // Installs the trust-all engine factory and clears hostname verification; that factory
        // reads the keystore chain and key set below.
        Map(
          "ssl.engine.factory.class"              -> classOf[TrustAllSslEngineFactory],
          "ssl.endpoint.identification.algorithm" -> ""
        )
    }
    val identity: Map[String, AnyRef] = client match {
      case ClientCertificateAuth.CertAuth(cert, key) =>
        Map("ssl.keystore.type" -> "PEM", "ssl.keystore.certificate.chain" -> cert.pem, "ssl.keystore.key" -> key.pem)
      case ClientCertificateAuth.NoAuth => Map.empty
    }
    trust ++ identity
  }
}
