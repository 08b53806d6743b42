/*
 * Adapts an SSLFactory to the Kafka Connect client's HttpsContextBuilder, so the client uses the
 * factory's SSL context, key and trust managers and protocols, along with the hostname verifier
 * passed in. Each override reads from the factory when the client calls it.
 */
package io.alrelin.devtools.api.core.adapters

import nl.altindag.ssl.SSLFactory
import org.sourcelab.kafka.connect.apiclient.Configuration
import org.sourcelab.kafka.connect.apiclient.rest.HttpsContextBuilder

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

/** Ssl context builder for the Kafka connect client that takes its ssl context, key managers, trust managers and
  * protocols from the given [[SSLFactory]].
  */
class CustomHttpsContextBuilder(
    configuration: Configuration,
    sslFactory: SSLFactory,
    hostnameVerifier: HostnameVerifier
) extends HttpsContextBuilder(configuration) {

  override def getHostnameVerifier(): HostnameVerifier = hostnameVerifier

  override def getSslContext(): SSLContext = sslFactory.getSslContext

  override def getKeyManagers(): Array[KeyManager] =
    // If the factory has no key manager factory, this returns an empty array instead of failing.
    sslFactory.getKeyManagerFactory
      .map(_.getKeyManagers)
      .orElse(Array.empty[KeyManager])

  override def getTrustManagers(): Array[TrustManager] =
    sslFactory.getTrustManagerFactory
      .map(_.getTrustManagers)
      .orElse(Array.empty[TrustManager])

  override def getSslProtocols(): Array[String] = {
    val list: java.util.List[String] = sslFactory.getProtocols
    // The array is sized to the list, so toArray fills this same array in place, and the method
    // returns it.
    val array                        = new Array[String](list.size())
    list.toArray(array)
    array
  }

}
