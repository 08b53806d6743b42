package io.alrelin.aws

/** Where an AWS client takes its credentials from. */
sealed trait AwsCredentials

object AwsCredentials {
  /** The SDK's default chain (environment, system properties, profile file, …), or one named profile. */
  final case class DefaultChain(profile: Option[String])          extends AwsCredentials
  final case class AssumeRole(roleArn: String)                     extends AwsCredentials
  final case class Static(accessKeyId: String, secretKey: String)  extends AwsCredentials
  final case class Unsupported(reason: String)                     extends AwsCredentials
}
