/*
 * Builds AWS Glue async clients inside a ZIO scope. The endpoint override is read from the
 * environment, then a credentials provider is created for the given credentials, and the client is
 * built on top of both. Closable resources are tied to the scope, so the client, the provider and
 * any STS client are closed when the scope ends, in reverse order of creation.
 */
package io.alrelin.glue

import io.alrelin.aws.AwsCredentials
import software.amazon.awssdk.auth.credentials.{
  AwsBasicCredentials,
  AwsCredentialsProvider,
  DefaultCredentialsProvider,
  ProfileCredentialsProvider,
  StaticCredentialsProvider
}
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.glue.GlueAsyncClient
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest
import zio._

import java.net.URI

object CredentialsProvider {

  /** The SDK credentials provider for these credentials; released with the scope. */
  def create(credentials: AwsCredentials): RIO[Scope, AwsCredentialsProvider] = credentials match {
    // Without a profile, the SDK default chain resolves credentials; with one, only that named
    // profile is used.
    case AwsCredentials.DefaultChain(None)          => ZIO.fromAutoCloseable(ZIO.attempt(DefaultCredentialsProvider.builder().build()))
    case AwsCredentials.DefaultChain(Some(profile)) => ZIO.fromAutoCloseable(ZIO.attempt(ProfileCredentialsProvider.create(profile)))
    // A static key pair gives a provider that is not registered for closing with the scope.
    case AwsCredentials.Static(accessKeyId, secretKey) =>
      ZIO.attempt(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretKey)))
    // An STS client on the URL-connection HTTP client is opened first; the assume-role provider
    // uses it to refresh credentials for the role under the session name "glue-client", and closes
    // before it when the scope ends.
    case AwsCredentials.AssumeRole(roleArn) =>
      for {
        sts <- ZIO.fromAutoCloseable(ZIO.attempt(StsClient.builder().httpClient(UrlConnectionHttpClient.create()).build()))
        provider <- ZIO.fromAutoCloseable(ZIO.attempt {
                      val request = AssumeRoleRequest.builder().roleArn(roleArn).roleSessionName("glue-client").build()
                      StsAssumeRoleCredentialsProvider.builder().stsClient(sts).refreshRequest(request).build()
                    })
      } yield provider
    // Fails the effect with the reason as the message, before any client is built.
    case AwsCredentials.Unsupported(reason) => ZIO.fail(new UnsupportedOperationException(reason))
  }
}

object GlueClient {

  /** Endpoint of the Glue service (`GLUE_ENDPOINT_URL`); empty for the region's AWS endpoint. */
  private val endpoint: Config[Option[URI]] =
    // The value is trimmed, and a blank value gives None, so no endpoint override is set on the
    // builder.
    Config.string("GLUE_ENDPOINT_URL").withDefault("http://localhost:8085").map(s => Option(s.trim).filter(_.nonEmpty).map(URI.create))

  def createAsync(credentials: AwsCredentials, region: Region, timeout: Option[Duration]): RIO[Scope, GlueAsyncClient] =
    for {
      // The environment is read on each call, so a changed variable applies to clients created
      // afterwards.
      endpointOverride <- ConfigProvider.fromEnv().load(endpoint)
      provider         <- CredentialsProvider.create(credentials)
      client <- ZIO.fromAutoCloseable(ZIO.attempt {
                  val builder = GlueAsyncClient
                    .builder()
                    .region(region)
                    .credentialsProvider(provider)
                    .httpClientBuilder(NettyNioAsyncHttpClient.builder())
                  // The endpoint is overridden only when a URI was configured.
                  endpointOverride.foreach(builder.endpointOverride)
                  // With no timeout, the SDK's default API call timeout applies.
                  timeout.foreach(t => builder.overrideConfiguration(ClientOverrideConfiguration.builder().apiCallTimeout(t).build()))
                  builder.build()
                })
    } yield client
}
