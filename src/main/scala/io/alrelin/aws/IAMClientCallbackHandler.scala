/*
 * Replaces the credential lookup of the MSK IAM callback handler with a fixed access key pair read
 * from the client configuration. configure has to run before any callback is handled, because it
 * fills in the credentials that the callbacks hand out.
 */
package io.alrelin.aws

import org.apache.kafka.common.config.types.Password
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.msk.auth.iam.internals.AWSCredentialsCallback

import java.util
import javax.security.auth.login.AppConfigurationEntry

/** MSK IAM callback handler that signs with the access key pair set in the client properties
  * `aws_access_key_id` and `aws_secret_access_key`.
  */
class IAMClientCallbackHandler extends software.amazon.msk.auth.iam.IAMClientCallbackHandler {
  private var credentials: Option[AwsBasicCredentials] = None

  override def configure(
      configs: util.Map[String, _],
      saslMechanism: String,
      jaasConfigEntries: util.List[AppConfigurationEntry]
  ): Unit = {
    super.configure(configs, saslMechanism, jaasConfigEntries)
    // Kafka passes secret settings as Password objects, so their value is unwrapped; any other
    // value is taken through toString.
    def text(key: String): Option[String] = Option(configs.get(key)).map {
      case p: Password => p.value
      case other       => other.toString
    }
    // Both keys have to be set. If either one is missing, zip gives None, and every later callback
    // reports a loading exception.
    credentials = text("aws_access_key_id").zip(text("aws_secret_access_key")).map { case (id, secret) =>
      AwsBasicCredentials.create(id, secret)
    }
  }

  /**
   * This handler does not call the parent's handling; the only credentials it supplies are the
   * ones read in configure.
   */
  override protected def handleCallback(callback: AWSCredentialsCallback): Unit =
    credentials match {
      case Some(c) => callback.setAwsCredentials(c)
      case None =>
        callback.setLoadingException(new IllegalArgumentException("aws_access_key_id and aws_secret_access_key are not set"))
    }
}
