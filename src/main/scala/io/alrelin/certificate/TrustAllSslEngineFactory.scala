/*
 * Implements Kafka's pluggable SSL engine factory for the client side only. configure builds one
 * SSL factory that skips validation of the server certificate. When both PEM keystore settings are
 * present, it also adds that client identity. Client engines come from that factory, server
 * engines are refused, and keystore and truststore both return null.
 */
package io.alrelin.certificate

import nl.altindag.ssl.SSLFactory
import nl.altindag.ssl.pem.util.PemUtils
import org.apache.kafka.common.config.types.Password
import org.apache.kafka.common.security.auth.SslEngineFactory

import java.security.KeyStore
import java.util
import javax.net.ssl.SSLEngine

/** Kafka client SSL engines that accept any server certificate, with the PEM client identity when configured. */
final class TrustAllSslEngineFactory extends SslEngineFactory {
  /**
   * configure sets this field, so createClientSslEngine depends on configure having run first.
   */
  private var sslFactory: SSLFactory = _

  override def configure(configs: util.Map[String, _]): Unit = {
    def text(key: String): Option[String] = Option(configs.get(key)).map {
      case p: Password => p.value
      case other       => other.toString
    }
    val builder = SSLFactory.builder().withTrustingAllCertificatesWithoutValidation()
    // The identity is added only when both the chain and the key are set, and the private key is
    // parsed with an empty password.
    text("ssl.keystore.certificate.chain").zip(text("ssl.keystore.key")).foreach { case (chain, key) =>
      builder.withIdentityMaterial(PemUtils.parseIdentityMaterial(chain, key, Array.empty[Char]))
    }
    sslFactory = builder.build()
  }

  override def createClientSslEngine(peerHost: String, peerPort: Int, endpointIdentification: String): SSLEngine = {
    // The engine takes the caller's peer host and port; endpointIdentification is ignored, so the
    // engine gets no hostname check.
    val engine = sslFactory.getSSLEngine(peerHost, peerPort)
    engine.setUseClientMode(true)
    engine
  }

  override def createServerSslEngine(peerHost: String, peerPort: Int): SSLEngine =
    throw new UnsupportedOperationException("Client-side factory only")

  /**
   * A change in configuration never triggers a rebuild, and no setting is listed as
   * reconfigurable.
   */
  override def shouldBeRebuilt(nextConfigs: util.Map[String, AnyRef]): Boolean = false

  override def reconfigurableConfigs(): util.Set[String] = util.Collections.emptySet()

  override def keystore(): KeyStore = null

  override def truststore(): KeyStore = null

  override def close(): Unit = ()
}
