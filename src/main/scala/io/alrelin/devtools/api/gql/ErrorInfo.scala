/*
 * Turns the program's failure values into a small set of transport-facing errors, each with a
 * fixed code string, a message, an optional cause, a title and a help line. Effects, streams and
 * queries get an errorInfo method that finds an ErrorInfoEncoder for their error type and replaces
 * each failure with the encoded value. The implicit Throwable encoder is the main entry point. It
 * dispatches by runtime type to private per-family encoders, to DevtoolsError conversions that
 * pick a status, or to KafkaErrorCodeConverter, which maps Kafka protocol error codes to a status
 * and user-facing wording. Anything it does not recognise is logged and becomes a generic internal
 * error.
 */
package io.alrelin.devtools.api.gql

import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import io.alrelin.devtools.api.core.model._
import io.alrelin.devtools.api.core.service.ClusterService.TagTopicError
import io.alrelin.devtools.api.core.service._
import io.alrelin.devtools.api.core.brokers.BrokerQueries.{BrokerConfigurationNotFound, BrokerLogsNotFound}
import io.alrelin.devtools.api.common.ZioExtensions.{ZQueryOps, ZStreamOps}
import io.alrelin.devtools.api.gql.ClustersResolver.IsClusterReachableArgs
import io.alrelin.devtools.api.gql.acl.CreateAclsInputError
import io.alrelin.devtools.api.gql.consumergroups.{OffsetResetSpecificationInputError, TopicPartitionSelectionInputError}
import io.alrelin.devtools.api.gql.kafkaconnect.WrongConnectorConfigurationFormat
import io.alrelin.devtools.api.gql.schemaregistry.UpdateGlueCompatibilityArgs.InvalidUpdateGlueCompatibilityArgs
import io.alrelin.devtools.api.core.service.TopicServiceLive.{EmptyBrokerConfigList, InvalidPartitionsCount}
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException
import org.apache.kafka.common.KafkaException
import org.apache.kafka.common.config.ConfigException
import org.apache.kafka.common.errors._
import org.apache.kafka.common.protocol.Errors
import zio.stream.ZStream
import zio.{Cause, UIO, ZIO, query}

/**
 * Base of every transport error. Because it is sealed, its only subclasses are the six case
 * classes in the companion, so a match on it can cover them all. The RuntimeException message
 * reads like "ErrorCore: NOT_FOUND. Message: Topic missing". The cause, when present, is chained
 * as the Java cause; None is passed as null, meaning no cause.
 */
sealed abstract class ErrorInfo(
  val errorCode: String,
  val msg: String,
  val cause: Option[Throwable] = None,
  val title: String,
  val help: String
) extends RuntimeException(s"ErrorCore: $errorCode. Message: $msg", cause.orNull) {

  /**
   * Joins message and help into one sentence, adding a period only when the message lacks one. For
   * example, msg "Topic missing" with help "Retry." gives "Topic missing. Retry.", while msg
   * "Done." with the same help gives "Done. Retry.". An empty help leaves msg unchanged.
   */
  val msgWithHelp: String = if(help.isEmpty) msg else if(msg.endsWith(".")) s"$msg $help" else s"$msg. $help"

}

/**
 *  - First we need to implement 'ErrorInfoEncoder' that describe how to map domain relative errors 'E' to a transport specific error.
 *  - Then we need to add syntax methods to zio object (see below). These methods need a conversion that could be implicit globally or
 *    scoped.
 */
object ErrorInfo {

  /**
   * Uses flatMapError rather than mapError because encode returns an effect that may log, so the
   * replacement error is produced inside ZIO. R and A are untouched; only the error channel
   * becomes ErrorInfo. Because the encoder is contravariant, the implicit Throwable encoder
   * satisfies this for any E that is a Throwable subtype.
   */
  final implicit class ZIOErrInfoOpts[R, E, A](private val self: ZIO[R, E, A]) extends AnyVal {
    def errorInfo(implicit encoder: ErrorInfoEncoder[E]): ZIO[R, ErrorInfo, A] =
      self.flatMapError(e => encoder.encode(e))
  }

  /**
   * The stream counterpart: mapErrorM runs the encoding effect on the stream's failure and fails
   * the stream with the result.
   */
  final implicit class ZStreamErrInfoOpts[R, E, A](private val self: ZStream[R, E, A]) extends AnyVal {
    def errorInfo(implicit encoder: ErrorInfoEncoder[E]): ZStream[R, ErrorInfo, A] = self.mapErrorM(encoder.encode)
  }

  /**
   * The query counterpart, with the same effectful mapping as for streams.
   */
  final implicit class ZQueryErrInfoOpts[R, E, A](private val self: query.ZQuery[R, E, A]) extends AnyVal {
    def errorInfo(implicit encoder: ErrorInfoEncoder[E]): query.ZQuery[R, ErrorInfo, A] = self.mapErrorM(encoder.encode)
  }

  /**
   * Gives every DevtoolsError one conversion per status. Each F variant wraps the result in an
   * infallible effect so it can be returned directly from an encoder. All variants read message,
   * title and help from the same public message and keep the error's own cause.
   */
  final implicit class RichDevtoolsError(private val error: DevtoolsError) extends AnyVal {
    /**
     * Errors that carry no public message fall back to this generic wording, so a conversion never
     * produces an empty message.
     */
    private def publicMessage: PublicErrorMessage =
      error.publicMessage.getOrElse(
        PublicErrorMessage("Unexpected error", "An unexpected error occurred during this operation", "Please contact our support")
      )

    /**
     * The public description becomes msg, so the client-visible msgWithHelp is the description
     * followed by the help.
     */
    def toInternalError: InternalError = InternalError(publicMessage.description, error.errorCause, publicMessage.title, publicMessage.help)
    def toInternalErrorF: UIO[InternalError] = ZIO.succeed(toInternalError)

    def toBadRequest: BadRequest = BadRequest(publicMessage.description, error.errorCause, publicMessage.title, publicMessage.help)
    def toBadRequestF: UIO[BadRequest] = ZIO.succeed(toBadRequest)

    def toNotFound: NotFound = NotFound(publicMessage.description, error.errorCause, publicMessage.title, publicMessage.help)
    def toNotFoundF: UIO[NotFound] = ZIO.succeed(toNotFound)

    def toConflict: Conflict = Conflict(publicMessage.description, error.errorCause, publicMessage.title, publicMessage.help)
    def toConflictF: UIO[Conflict] = ZIO.succeed(toConflict)

    def toUnauthorized: UnauthorizedError = UnauthorizedError(publicMessage.description, error.errorCause, publicMessage.title, publicMessage.help)
    def toUnauthorizedF: UIO[UnauthorizedError] = ZIO.succeed(toUnauthorized)
  }

  /**
   * Every field has a default, so this can be built with no arguments. The code string is fixed to
   * UNAUTHORIZED whatever the message says.
   */
  final case class UnauthorizedError(
    override val msg: String = "Unauthorized",
    override val cause: Option[Throwable] = None,
    override val title: String = "Unauthorized",
    override val help: String = ""
  ) extends ErrorInfo("UNAUTHORIZED", msg, cause, title, help)

  /**
   * Same shape as UnauthorizedError, with all defaults and a fixed FORBIDDEN code. In this file
   * only consoleError builds it.
   */
  final case class ForbiddenError(
    override val msg: String = "Forbidden",
    override val cause: Option[Throwable] = None,
    override val title: String = "Forbidden",
    override val help: String = ""
  ) extends ErrorInfo("FORBIDDEN", msg, cause, title, help)

  /**
   * msg has no default, so every caller must supply one. Title and help default to empty, and an
   * empty help makes msgWithHelp equal to msg.
   */
  final case class InternalError(
    override val msg: String,
    override val cause: Option[Throwable] = None,
    override val title: String = "",
    override val help: String = ""
  ) extends ErrorInfo("INTERNAL_ERROR", msg, cause, title, help)

  /**
   * Used for failures the caller can correct, such as invalid input, unsupported options or
   * rejected Kafka requests.
   */
  final case class BadRequest(
    override val msg: String,
    override val cause: Option[Throwable] = None,
    override val title: String = "",
    override val help: String = ""
  ) extends ErrorInfo("BAD_REQUEST", msg, cause, title, help)

  /**
   * Used when a named cluster, topic, subject, plugin, broker configuration or similar resource
   * does not exist.
   */
  final case class NotFound(
    override val msg: String,
    override val cause: Option[Throwable] = None,
    override val title: String = "",
    override val help: String = ""
  ) extends ErrorInfo("NOT_FOUND", msg, cause, title, help)

  /**
   * Built here only from a ConsoleError of kind Conflict; no other case in this file produces it.
   */
  final case class Conflict(
    override val msg: String,
    override val cause: Option[Throwable] = None,
    override val title: String = "",
    override val help: String = ""
  ) extends ErrorInfo("CONFLICT", msg, cause, title, help)
}

/**
 * Contravariant in E, so an encoder for a supertype can stand in for one of its subtypes. This is
 * why the single Throwable encoder serves every exception-typed error channel.
 */
trait ErrorInfoEncoder[-E] {
  /**
   * Returns an infallible effect. Encoding cannot itself fail, but it may perform effects such as
   * logging.
   */
  def encode(e: E): UIO[ErrorInfo]
}

object ErrorInfoEncoder {
  import ErrorInfo._

  /**
   * Each private encoder is a pattern-matching lambda converted to the trait's single method. It
   * maps one service's failure cases to a status through the RichDevtoolsError conversions.
   */
  private val deserializerServiceError: ErrorInfoEncoder[DeserializerServiceError] = {
    case e: DeserializerServiceError.SchemaRegistryError         => e.toInternalErrorF
    // Matched as a singleton value (e @) rather than by type, because this case has no fields.
    case e @ DeserializerServiceError.GluSchemaRegistryNotSupported => e.toBadRequestF
    case e @ DeserializerServiceError.SchemaRegistryNotFound     => e.toNotFoundF
    case e: DeserializerServiceError.PluginNotFound              => e.toNotFoundF
    case e: DeserializerServiceError.PluginDeserializerNotFound  => e.toNotFoundF
    case e: DeserializerServiceError.PluginDeserializerError     => e.toInternalErrorF
  }

  /**
   * A missing cluster is reported as NotFound. Finding no live node is an InternalError, since the
   * request itself was well formed.
   */
  private val clusterServiceError: ErrorInfoEncoder[ClusterServiceError] = {
    case e: ClusterServiceError.ClusterNotFound => e.toNotFoundF
    case e @ ClusterServiceError.NoALiveNodeFound => e.toInternalErrorF
  }

  /**
   * Maps produce failures to statuses. Missing cluster, topic, subject or partition give NotFound;
   * failures reading topics, clusters, the registry or certificates give InternalError;
   * unsupported registry kinds and generator failures give BadRequest.
   */
  private val produceTopicError: ErrorInfoEncoder[ProduceTopicError] = {
    // The wrapped producer exception is sent back through the full Throwable encoder, so a Kafka
    // exception inside it gets the code-specific mapping. The reference to all is resolved only
    // when the lambda runs, so its later declaration in the object is fine.
    case ProduceTopicError.KafkaProducerError(cause)                  => all.encode(cause)
    case e @ ProduceTopicError.GlueSchemaRegistryNotSupported         => e.toBadRequestF
    case e @ ProduceTopicError.ConfluentLikeSchemaRegistryNotSupported => e.toBadRequestF
    case e: ProduceTopicError.ClusterNotFound                         => e.toNotFoundF
    case e: ProduceTopicError.TopicNotFound                           => e.toNotFoundF
    case e: ProduceTopicError.SubjectNotFound                         => e.toNotFoundF
    case e: ProduceTopicError.PartitionNotFound                       => e.toNotFoundF
    case e: ProduceTopicError.GetTopicError                           => e.toInternalErrorF
    case e: ProduceTopicError.GetClusterError                         => e.toInternalErrorF
    // Unlike the deserializer encoder, which reports a missing schema registry as NotFound, this
    // path reports it as BadRequest.
    case e @ ProduceTopicError.SchemaRegistryNotFound                 => e.toBadRequestF
    case e: ProduceTopicError.SchemaRegistryError                     => e.toInternalErrorF
    case e: ProduceTopicError.GeneratorError                          => e.toBadRequestF
    case e: ProduceTopicError.GetCertificatesError                    => e.toInternalErrorF
  }

  /**
   * All three tag-topic failures are missing-resource cases and map to NotFound.
   */
  private val tagTopicError: ErrorInfoEncoder[TagTopicError] = {
    case e: TagTopicError.ClusterNotFound => e.toNotFoundF
    case e: TagTopicError.TagsNotFound => e.toNotFoundF
    case e: TagTopicError.TopicNotFound => e.toNotFoundF
}

  /**
   * Offset lookups, alter and delete failures, and active groups give InternalError. A missing
   * topic or a missing committed offset gives NotFound. Creating a group that already exists gives
   * BadRequest.
   */
  private val consumerGroupServiceError: ErrorInfoEncoder[ConsumerGroupServiceError] = {
    case e: ConsumerGroupServiceError.MissingBeginningOffset => e.toInternalErrorF
    case e: ConsumerGroupServiceError.MissingEndOffset => e.toInternalErrorF
    case e: ConsumerGroupServiceError.MissingCommittedOffset => e.toInternalErrorF
    case e: ConsumerGroupServiceError.FailedToAlterOffsets => e.toInternalErrorF
    case e: ConsumerGroupServiceError.ConsumerGroupsAreActive => e.toInternalErrorF
    case e: ConsumerGroupServiceError.TopicNotFound => e.toNotFoundF
    case e: ConsumerGroupServiceError.FailedToDeleteConsumerGroups => e.toInternalErrorF
    case e: ConsumerGroupServiceError.NoCommittedOffset => e.toNotFoundF
    case e: ConsumerGroupServiceError.ConsumerGroupAlreadyExists => e.toBadRequestF
  }

  /**
   * Every ACL creation input failure comes from user input and maps to BadRequest.
   */
  private val createAclsInputError: ErrorInfoEncoder[CreateAclsInputError] = {
    case e: CreateAclsInputError.PrincipalInputError => e.toBadRequestF
    case e: CreateAclsInputError.HostInputError => e.toBadRequestF
    case e: CreateAclsInputError.ResourceNameInputError => e.toBadRequestF
    case e: CreateAclsInputError.InvalidCustomAcl => e.toBadRequestF
    case e: CreateAclsInputError.InvalidInputError => e.toBadRequestF
  }
  /**
   * A ConsoleError carries its own kind, so no type dispatch is needed. The kind picks the variant
   * and the error's message, cause and title are copied across. Help is left at its empty default,
   * so msgWithHelp equals the message.
   */
  private val consoleError: ErrorInfoEncoder[ConsoleError] = (error: ConsoleError) =>
    ZIO.succeed(error.kind match {
      // External and internal console errors both become InternalError, so clients cannot tell
      // them apart.
      case ConsoleErrorKind.ExternalError =>
        InternalError(msg = error.message, cause = error.cause, title = error.title)
      case ConsoleErrorKind.InternalError =>
        InternalError(msg = error.message, cause = error.cause, title = error.title)
      case ConsoleErrorKind.NotFound =>
        NotFound(msg = error.message, cause = error.cause, title = error.title)
      case ConsoleErrorKind.Unauthorized =>
        UnauthorizedError(msg = error.message, cause = error.cause, title = error.title)
      case ConsoleErrorKind.Forbidden =>
        ForbiddenError(msg = error.message, cause = error.cause, title = error.title)
      case ConsoleErrorKind.BadRequest =>
        BadRequest(msg = error.message, cause = error.cause, title = error.title)
      case ConsoleErrorKind.Conflict =>
        Conflict(msg = error.message, cause = error.cause, title = error.title)
      // There is no rate-limit variant, so too-many-requests is reported as BadRequest.
      case ConsoleErrorKind.TooManyRequest =>
        BadRequest(msg = error.message, cause = error.cause, title = error.title)
    })

  /**
   * The implicit encoder for any Throwable. Cases are tried top to bottom and the first match
   * wins, so the order matters where one type is a subtype of another.
   */
  implicit val all: ErrorInfoEncoder[Throwable] = new ErrorInfoEncoder[Throwable] {
    // Spots the producer acks/idempotence misconfiguration by searching the ConfigException
    // message for Kafka's exact wording. If that wording differs, the exception falls through to
    // the general Kafka case.
    def areProducerAckAndIdempotenceMisconfigured(e: ConfigException): Boolean =
      e.getMessage.contains(
        "Must set acks to all in order to use the idempotent producer. Otherwise we cannot guarantee idempotence."
      )

    override def encode(e: Throwable): UIO[ErrorInfo] = e match {
      case e: ConsoleError => consoleError.encode(e)

      // Must stay above the KafkaException case. ConfigException is a KafkaException subclass, so
      // moving this below would send it to the generic Kafka mapping instead.
      case e: ConfigException if areProducerAckAndIdempotenceMisconfigured(e) =>
        ZIO.succeed(
          BadRequest(
            "Ths acks must be set to \"all\" in order to use the idempotent producer. Otherwise Kafka cannot guarantee idempotence.",
            Option(e),
            "Misconfigured producer ack and idempotence"
          )
        )
      // Logs the message, with the cause attached when there is one, then answers with a fixed
      // "Internal Server Error" so the logged message is not sent to the client. Option(cause)
      // turns a null cause into None.
      case ShouldNeverHappenError(message, cause) =>
        {
          // The braces group the if/else so that .as applies to whichever log effect was chosen.
          if (cause != null) ZIO.logErrorCause(message, Cause.fail(cause))
          else ZIO.logError(message)
        }.as(InternalError("Internal Server Error", Option(cause), "Internal Server Error"))

      // Values that are already ErrorInfo pass through unchanged, so applying errorInfo twice does
      // not alter an error.
      case e: ErrorInfo => ZIO.succeed(e)

      // Service error families are handed to their private encoders above.
      case e: ClusterServiceError => clusterServiceError.encode(e)
      case e: DeserializerServiceError => deserializerServiceError.encode(e)
      case e:ProduceTopicError => produceTopicError.encode(e)
      case e: TagTopicError => tagTopicError.encode(e)
      case e: ConsumerGroupServiceError => consumerGroupServiceError.encode(e)
      case e: CreateAclsInputError => createAclsInputError.encode(e)

      // These individual DevtoolsError types get their status here directly rather than through a
      // family encoder.
      case e: EmptyBrokerConfigList => e.toInternalErrorF
      // Singleton error objects are matched by their .type.
      case e: GeneratorServiceError.SchemaRegistryNotFound.type  => e.toNotFoundF
      case e: GeneratorServiceError.IncompatibleSchemaRegistry.type  => e.toBadRequestF
      case e: InvalidPartitionsCount => e.toBadRequestF

      case e: WrongConnectorConfigurationFormat => e.toBadRequestF
      case e: TopicPartitionSelectionInputError => e.toBadRequestF
      case e: OffsetResetSpecificationInputError => e.toBadRequestF

      // Any other KafkaException goes to the code-based converter. ConfigException instances that
      // failed the acks guard also end up here.
      case e: KafkaException => KafkaErrorCodeConverter.kafkaExceptionEncoder.encode(e)

      // The client's message is quoted inside msg. The cause recorded is the exception's own
      // cause, not the exception, and Option turns a null cause into None. The help hint is added
      // only when the message is exactly that text; any other message leaves help empty.
      case e: RestClientException =>
        ZIO.succeed(
          InternalError(
            s"""Schema registry API returned an unexpected error: "${e.getMessage}"""",
            Option(e.getCause),
            "Schema registry client error",
            if (e.getMessage == "null; error code: 0") "Check that your Schema Registry URL is valid" else ""
          )
        )

      // Argument parsing failures that are DevtoolsErrors use the standard BadRequest conversion
      // with their public message.
      case e: IsClusterReachableArgs.ParsingError => e.toBadRequestF
      case e: InvalidUpdateGlueCompatibilityArgs => e.toBadRequestF
      // Argument parsing errors that are plain exceptions: their message is meant for the caller.
      case e: SchemaRegistryResolver.IsSchemaRegistryReachableArgs.ParsingError                   => ZIO.succeed(BadRequest(e.getMessage, Some(e)))
      // msg is the exception's own message, and title and help are left empty.
      case e: SchemaRegistryResolver.IsConfluentLikeSchemaRegistryReachableQueryArgs.ParsingError => ZIO.succeed(BadRequest(e.getMessage, Some(e)))
      case e: SchemaRegistryResolver.IsGlueSchemaRegistryReachableQueryArgs.ParsingError         => ZIO.succeed(BadRequest(e.getMessage, Some(e)))
      case e: clusters.ProduceSubscriptionArgs.ProduceArgsParsingError                            => ZIO.succeed(BadRequest(e.getMessage, Some(e)))
      case e: clusters.FiltersArgsError                                                           => ZIO.succeed(BadRequest(e.getMessage, Some(e)))
      // Missing broker configuration or logs are reported as NotFound.
      case e: BrokerConfigurationNotFound => e.toNotFoundF
      case e: BrokerLogsNotFound => e.toNotFoundF

      // Catch-all for unrecognised throwables. The full cause is logged, while the response
      // carries only the generic text and keeps the original exception as its cause.
      case error =>
        ZIO
          .logErrorCause(
            "An unhandled exception occurred and resulted in an 'Internal Server Error' response to our user",
            Cause.fail(error)
          )
          .as(InternalError(msg = "Internal Server Error", cause = Option(error), title = "Internal Server Error"))

    }
  }
}

/**
 * Maps KafkaException values to ErrorInfo, using Kafka's protocol error codes where the exception
 * has one.
 */
object KafkaErrorCodeConverter {
  import ErrorInfo._

  /**
   * Three cases in order: API exceptions by protocol code, admin client creation failure by
   * message, and everything else as a generic internal error.
   */
  val kafkaExceptionEncoder: ErrorInfoEncoder[KafkaException] = {
    // Errors.forException finds the protocol code registered for the exception's class. A class
    // with no registered code gives UNKNOWN_SERVER_ERROR, which fromCode handles first.
    case cause: ApiException =>
      fromCode(Errors.forException(cause))(cause)
    // Recognised only by the exact message text. The result is an InternalError that says the
    // server is unreachable and suggests checking the host.
    case cause if (cause.getMessage == "Failed to create new KafkaAdminClient") =>
      ZIO.succeed(
        InternalError(
          "The server is unreachable",
          Option(cause),
          "Server unreachable",
          "Make sure the host is correct and retry."
        )
      )
    // Any remaining KafkaException embeds its own message, so a message "boom" becomes "A Kafka
    // error occurred: boom".
    case cause =>
      ZIO.succeed(InternalError(s"A Kafka error occurred: ${cause.getMessage}", Option(cause), "Kafka error"))
  }

  /**
   * Wraps a public message and cause as a DevtoolsError, so the RichDevtoolsError conversions can
   * turn it into any ErrorInfo variant.
   */
  final case class KafkaError(message: PublicErrorMessage, cause: Throwable)
      extends DevtoolsError(message, cause)

  /**
   * Chooses wording and status for one protocol code. Most cases use Kafka's default text for the
   * code, error.message(), with a heading and an optional help line. Codes the caller can correct
   * map to BadRequest; the rest map to InternalError. The match runs inside ZIO.succeed, so it is
   * evaluated when the effect runs.
   */
  private def fromCode(error: Errors)(cause: ApiException): UIO[ErrorInfo] = {
    ZIO.succeed(error match {
      // This code also covers exceptions with no registered code, so the cause is inspected to
      // give SSL failures specific wording.
      case Errors.UNKNOWN_SERVER_ERROR =>
        cause match {
          // The exception's message plus a period becomes the description. A message "handshake
          // failed" therefore reads "handshake failed. Check your SSL configuration." through
          // msgWithHelp.
          case cause: SslAuthenticationException =>
            KafkaError(
              PublicErrorMessage(
                "SSL handshake failure",
                s"${cause.getMessage}.",
                "Check your SSL configuration."
              ),
              cause
            ).toInternalError
          case _ =>
            KafkaError(
              PublicErrorMessage("A Kafka error occurred", error.message(), "Retry the request."),
              cause
            ).toInternalError
        }
      // The success code is handled as well and gives an InternalError with a fixed description
      // and no help.
      case Errors.NONE =>
        KafkaError(PublicErrorMessage("No error", "The request was successful.", ""), cause).toInternalError

      // Offset, message, topic and fetch-size errors here are treated as caller-correctable and
      // map to BadRequest with specific help.
      case Errors.OFFSET_OUT_OF_RANGE =>
        KafkaError(
          PublicErrorMessage(
            "Offset out of range",
            error.message(),
            "Use an offset between earliest and latest offset of partition."
          ),
          cause
        ).toBadRequest
      case Errors.CORRUPT_MESSAGE =>
        KafkaError(PublicErrorMessage("Corrupt message", error.message(), ""), cause).toBadRequest
      case Errors.UNKNOWN_TOPIC_OR_PARTITION =>
        KafkaError(
          PublicErrorMessage(
            "Unknown topic or partition",
            error.message(),
            "Create the topic or increase the number of partitions."
          ),
          cause
        ).toBadRequest
      case Errors.INVALID_FETCH_SIZE =>
        KafkaError(
          PublicErrorMessage(
            "Invalid fetch size",
            error.message(),
            "Fix the property max.message.bytes in your broker, or increase fetch.max.bytes of your consumer."
          ),
          cause
        ).toBadRequest
      // Replaces Kafka's text with a fixed description that explains a leader election is
      // underway.
      case Errors.LEADER_NOT_AVAILABLE =>
        KafkaError(
          PublicErrorMessage(
            "Leader not available",
            "There is no leader for this topic-partition. A leadership election is underway.",
            "Wait for the election to finish. If the error persist, check the state of your brokers."
          ),
          cause
        ).toInternalError
      // Leadership and availability problems on the broker side map to InternalError with advice
      // to check the cluster and retry.
      case Errors.NOT_LEADER_OR_FOLLOWER =>
        KafkaError(
          PublicErrorMessage(
            "Not leader or follower",
            error.message(),
            "Perform this operation on the leader of the topic-partition."
          ),
          cause
        ).toInternalError
      case Errors.REQUEST_TIMED_OUT =>
        KafkaError(
          PublicErrorMessage(
            "Request timed out",
            error.message(),
            "Check the state of your cluster, and retry the request."
          ),
          cause
        ).toInternalError
      case Errors.BROKER_NOT_AVAILABLE =>
        KafkaError(
          PublicErrorMessage(
            "Broker not available",
            error.message(),
            "Check the state of your broker, and retry the request."
          ),
          cause
        ).toInternalError
      case Errors.REPLICA_NOT_AVAILABLE =>
        KafkaError(
          PublicErrorMessage(
            "Replica not available",
            error.message(),
            "Check the state of your replica, and retry the request."
          ),
          cause
        ).toInternalError
      // Size and replica-count problems from this point up to the acks case map to BadRequest.
      case Errors.MESSAGE_TOO_LARGE =>
        KafkaError(
          PublicErrorMessage(
            "Message too large",
            error.message(),
            "https://www.docs.example/kafka/how-to-send-large-messages-in-apache-kafka"
          ),
          cause
        ).toBadRequest
      // Controller-epoch, metadata-size and network codes map to InternalError.
      case Errors.STALE_CONTROLLER_EPOCH =>
        KafkaError(
          PublicErrorMessage("Stale controller epoch", error.message(), "Retry the request."),
          cause
        ).toInternalError
      case Errors.OFFSET_METADATA_TOO_LARGE =>
        KafkaError(PublicErrorMessage("Offset metadata too large", error.message(), ""), cause).toInternalError
      case Errors.NETWORK_EXCEPTION =>
        KafkaError(PublicErrorMessage("Network exception", error.message(), ""), cause).toInternalError
      // The three coordinator codes use fixed descriptions about the consumer group coordinator
      // instead of Kafka's text, and all suggest retrying.
      case Errors.COORDINATOR_LOAD_IN_PROGRESS =>
        KafkaError(
          PublicErrorMessage(
            "Coordinator load in progress",
            "The coordinator of the consumer group is loading and hence can't process requests.",
            "Retry the request."
          ),
          cause
        ).toInternalError
      case Errors.COORDINATOR_NOT_AVAILABLE =>
        KafkaError(
          PublicErrorMessage(
            "Coordinator not available",
            "The coordinator of the consumer group is not available",
            "Retry the request."
          ),
          cause
        ).toInternalError
      case Errors.NOT_COORDINATOR =>
        KafkaError(
          PublicErrorMessage(
            "Not a coordinator",
            "The broker contacted for this request is not the coordinator of the consumer group.",
            "Retry the request."
          ),
          cause
        ).toInternalError
      // Help tells the user the topic is being deleted, whatever Kafka's message says.
      case Errors.INVALID_TOPIC_EXCEPTION =>
        KafkaError(
          PublicErrorMessage(
            "Invalid topic",
            error.message(),
            "The topic is being deleted. Try your operation on another topic or create a new one."
          ),
          cause
        ).toBadRequest
      case Errors.RECORD_LIST_TOO_LARGE =>
        KafkaError(
          PublicErrorMessage(
            "Record list too large",
            error.message(),
            "https://www.docs.example/kafka/kafka-topics-internals-segments-and-indexes"
          ),
          cause
        ).toBadRequest
      case Errors.NOT_ENOUGH_REPLICAS =>
        KafkaError(
          PublicErrorMessage(
            "Not enough replicas",
            error.message(),
            "https://www.docs.example/kafka/kafka-topic-configuration-min-insync-replicas"
          ),
          cause
        ).toBadRequest
      // Uses the same heading and help as NOT_ENOUGH_REPLICAS, so the two codes read alike apart
      // from Kafka's description.
      case Errors.NOT_ENOUGH_REPLICAS_AFTER_APPEND =>
        KafkaError(
          PublicErrorMessage(
            "Not enough replicas",
            error.message(),
            "https://www.docs.example/kafka/kafka-topic-configuration-min-insync-replicas"
          ),
          cause
        ).toBadRequest
      case Errors.INVALID_REQUIRED_ACKS =>
        KafkaError(
          PublicErrorMessage(
            "Invalid required acks",
            error.message(),
            "https://www.docs.example/kafka/kafka-topic-configuration-min-insync-replicas"
          ),
          cause
        ).toBadRequest
      // Group-protocol codes map to InternalError except invalid group ID, unknown member ID and
      // invalid session timeout, which map to BadRequest with configuration advice.
      case Errors.ILLEGAL_GENERATION =>
        KafkaError(PublicErrorMessage("Illegal generation", error.message(), ""), cause).toInternalError
      case Errors.INCONSISTENT_GROUP_PROTOCOL =>
        KafkaError(PublicErrorMessage("Inconsistent group protocol", error.message(), ""), cause).toInternalError
      case Errors.INVALID_GROUP_ID =>
        KafkaError(
          PublicErrorMessage("Invalid group ID", error.message(), "The group ID has no match in the cluster, provide an other ID."),
          cause
        ).toBadRequest
      case Errors.UNKNOWN_MEMBER_ID =>
        KafkaError(
          PublicErrorMessage(
            "Unknown member ID",
            error.message(),
            "Batch processing took longer than the session timeout. Update max.partition.fetch.bytes or session.timeout.ms properties."
          ),
          cause
        ).toBadRequest
      case Errors.INVALID_SESSION_TIMEOUT =>
        KafkaError(
          PublicErrorMessage(
            "Invalid session timeout",
            error.message(),
            "Set a value between group.min.session.timeout.ms and group.max.session.timeout.ms."
          ),
          cause
        ).toBadRequest
      // Rebalance and commit-size codes map to InternalError with no help.
      case Errors.REBALANCE_IN_PROGRESS =>
        KafkaError(PublicErrorMessage("Rebalance in progress", error.message(), ""), cause).toInternalError
      case Errors.INVALID_COMMIT_OFFSET_SIZE =>
        KafkaError(PublicErrorMessage("Invalid commit offset size", error.message(), ""), cause).toInternalError
      // The three authorization failures map to BadRequest, not UnauthorizedError or
      // ForbiddenError.
      case Errors.TOPIC_AUTHORIZATION_FAILED =>
        KafkaError(PublicErrorMessage("Topic authorization failed", error.message(), ""), cause).toBadRequest
      case Errors.GROUP_AUTHORIZATION_FAILED =>
        KafkaError(PublicErrorMessage("Group authorization failed", error.message(), ""), cause).toBadRequest
      case Errors.CLUSTER_AUTHORIZATION_FAILED =>
        KafkaError(PublicErrorMessage("Cluster authorization failed", error.message(), ""), cause).toBadRequest
      // Timestamp, SASL-state and version codes map to InternalError with no help.
      case Errors.INVALID_TIMESTAMP =>
        KafkaError(PublicErrorMessage("Invalid timestamp", error.message(), ""), cause).toInternalError
      case Errors.UNSUPPORTED_SASL_MECHANISM =>
        KafkaError(PublicErrorMessage("Unsupported SASL mechanism", error.message(), ""), cause).toInternalError
      case Errors.ILLEGAL_SASL_STATE =>
        KafkaError(PublicErrorMessage("Illegal SASL state", error.message(), ""), cause).toInternalError
      case Errors.UNSUPPORTED_VERSION =>
        KafkaError(PublicErrorMessage("Unsupported version", error.message(), ""), cause).toInternalError
      // Topic creation problems the caller can correct, such as a duplicate name, bad partitions,
      // replication factor or config, map to BadRequest. Replica assignment errors map to
      // InternalError.
      case Errors.TOPIC_ALREADY_EXISTS =>
        KafkaError(
          PublicErrorMessage("Topic already exists", error.message(), "Try another topic name."),
          cause
        ).toBadRequest
      case Errors.INVALID_PARTITIONS =>
        KafkaError(PublicErrorMessage("Invalid partitions", error.message(), ""), cause).toBadRequest
      case Errors.INVALID_REPLICATION_FACTOR =>
        KafkaError(PublicErrorMessage("Invalid replication factor", error.message(), ""), cause).toBadRequest
      case Errors.INVALID_REPLICA_ASSIGNMENT =>
        KafkaError(PublicErrorMessage("Invalid replica assignment", error.message(), ""), cause).toInternalError
      case Errors.INVALID_CONFIG =>
        KafkaError(PublicErrorMessage("Invalid config", error.message(), ""), cause).toBadRequest
      // A request rejected as invalid or in an unsupported message format maps to BadRequest;
      // controller and policy codes map to InternalError.
      case Errors.NOT_CONTROLLER =>
        KafkaError(PublicErrorMessage("Not a controller", error.message(), ""), cause).toInternalError
      case Errors.INVALID_REQUEST =>
        KafkaError(PublicErrorMessage("Invalid request", error.message(), ""), cause).toBadRequest
      case Errors.UNSUPPORTED_FOR_MESSAGE_FORMAT =>
        KafkaError(PublicErrorMessage("Unsupported message format version", error.message(), ""), cause).toBadRequest
      case Errors.POLICY_VIOLATION =>
        KafkaError(PublicErrorMessage("Policy violation", error.message(), ""), cause).toInternalError
      // Producer sequencing, epoch and transaction codes all map to InternalError with no help.
      case Errors.OUT_OF_ORDER_SEQUENCE_NUMBER =>
        KafkaError(PublicErrorMessage("Out of order sequence number", error.message(), ""), cause).toInternalError
      case Errors.DUPLICATE_SEQUENCE_NUMBER =>
        KafkaError(PublicErrorMessage("Duplicate sequence number", error.message(), ""), cause).toInternalError
      case Errors.INVALID_PRODUCER_EPOCH =>
        KafkaError(PublicErrorMessage("Invalid producer epoch", error.message(), ""), cause).toInternalError
      case Errors.INVALID_TXN_STATE =>
        KafkaError(PublicErrorMessage("Invalid transaction state", error.message(), ""), cause).toInternalError
      case Errors.INVALID_PRODUCER_ID_MAPPING =>
        KafkaError(PublicErrorMessage("Invalid producer ID mapping", error.message(), ""), cause).toInternalError
      case Errors.INVALID_TRANSACTION_TIMEOUT =>
        KafkaError(PublicErrorMessage("Invalid transaction timeout", error.message(), ""), cause).toInternalError
      case Errors.CONCURRENT_TRANSACTIONS =>
        KafkaError(PublicErrorMessage("Concurrent transactions", error.message(), ""), cause).toInternalError
      case Errors.TRANSACTION_COORDINATOR_FENCED =>
        KafkaError(PublicErrorMessage("Transaction coordinator fenced", error.message(), ""), cause).toInternalError
      case Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED =>
        KafkaError(PublicErrorMessage("Transactional ID authorization failed", error.message(), ""), cause).toInternalError
      case Errors.SECURITY_DISABLED =>
        KafkaError(PublicErrorMessage("Security disabled", error.message(), ""), cause).toInternalError
      case Errors.OPERATION_NOT_ATTEMPTED =>
        KafkaError(PublicErrorMessage("Operation not attempted", error.message(), ""), cause).toInternalError
      case Errors.KAFKA_STORAGE_ERROR =>
        KafkaError(PublicErrorMessage("Kafka storage error", error.message(), ""), cause).toInternalError
      case Errors.LOG_DIR_NOT_FOUND =>
        KafkaError(PublicErrorMessage("Log directory not found", error.message(), ""), cause).toInternalError
      // SASL authentication failure maps to BadRequest with a hint to check credentials.
      case Errors.SASL_AUTHENTICATION_FAILED =>
        KafkaError(
          PublicErrorMessage("SASL authentication failed", error.message(), "Check your credentials."),
          cause
        ).toBadRequest
      // From here to the end of the match, nearly every code maps to InternalError with Kafka's
      // text and no help. The exception is INVALID_RECORD.
      case Errors.UNKNOWN_PRODUCER_ID =>
        KafkaError(PublicErrorMessage("Unknown producer ID", error.message(), ""), cause).toInternalError
      case Errors.REASSIGNMENT_IN_PROGRESS =>
        KafkaError(PublicErrorMessage("Reassignment in progress", error.message(), ""), cause).toInternalError
      // The six delegation token codes share one pattern, differing only in heading.
      case Errors.DELEGATION_TOKEN_AUTH_DISABLED =>
        KafkaError(PublicErrorMessage("Delegation token authentication disabled", error.message(), ""), cause).toInternalError
      case Errors.DELEGATION_TOKEN_NOT_FOUND =>
        KafkaError(PublicErrorMessage("Delegation token not found", error.message(), ""), cause).toInternalError
      case Errors.DELEGATION_TOKEN_OWNER_MISMATCH =>
        KafkaError(PublicErrorMessage("Delegation token owner mismatch", error.message(), ""), cause).toInternalError
      case Errors.DELEGATION_TOKEN_REQUEST_NOT_ALLOWED =>
        KafkaError(PublicErrorMessage("Delegation token request not allowed", error.message(), ""), cause).toInternalError
      case Errors.DELEGATION_TOKEN_AUTHORIZATION_FAILED =>
        KafkaError(PublicErrorMessage("Delegation token authorization failed", error.message(), ""), cause).toInternalError
      case Errors.DELEGATION_TOKEN_EXPIRED =>
        KafkaError(PublicErrorMessage("Delegation token expired", error.message(), ""), cause).toInternalError
      case Errors.INVALID_PRINCIPAL_TYPE =>
        KafkaError(PublicErrorMessage("Invalid principal type", error.message(), ""), cause).toInternalError
      case Errors.NON_EMPTY_GROUP =>
        KafkaError(PublicErrorMessage("Non empty group", error.message(), ""), cause).toInternalError
      case Errors.GROUP_ID_NOT_FOUND =>
        KafkaError(PublicErrorMessage("Group ID not found", error.message(), ""), cause).toInternalError
      case Errors.FETCH_SESSION_ID_NOT_FOUND =>
        KafkaError(PublicErrorMessage("Fetch session ID not found", error.message(), ""), cause).toInternalError
      case Errors.INVALID_FETCH_SESSION_EPOCH =>
        KafkaError(PublicErrorMessage("Invalid fetch session epoch", error.message(), ""), cause).toInternalError
      case Errors.LISTENER_NOT_FOUND =>
        KafkaError(PublicErrorMessage("Listener not found", error.message(), ""), cause).toInternalError
      case Errors.TOPIC_DELETION_DISABLED =>
        KafkaError(PublicErrorMessage("Topic deletion disabled", error.message(), ""), cause).toInternalError
      case Errors.FENCED_LEADER_EPOCH =>
        KafkaError(PublicErrorMessage("Fenced leader epoch", error.message(), ""), cause).toInternalError
      case Errors.UNKNOWN_LEADER_EPOCH =>
        KafkaError(PublicErrorMessage("Unknown leader epoch", error.message(), ""), cause).toInternalError
      case Errors.UNSUPPORTED_COMPRESSION_TYPE =>
        KafkaError(PublicErrorMessage("Unsupported compression type", error.message(), ""), cause).toInternalError
      case Errors.STALE_BROKER_EPOCH =>
        KafkaError(PublicErrorMessage("Stale broker epoch", error.message(), ""), cause).toInternalError
      case Errors.OFFSET_NOT_AVAILABLE =>
        KafkaError(PublicErrorMessage("Offset not available", error.message(), ""), cause).toInternalError
      case Errors.MEMBER_ID_REQUIRED =>
        KafkaError(PublicErrorMessage("Member ID required", error.message(), ""), cause).toInternalError
      case Errors.PREFERRED_LEADER_NOT_AVAILABLE =>
        KafkaError(PublicErrorMessage("Preferred leader not available", error.message(), ""), cause).toInternalError
      case Errors.GROUP_MAX_SIZE_REACHED =>
        KafkaError(PublicErrorMessage("Group max size reached", error.message(), ""), cause).toInternalError
      case Errors.FENCED_INSTANCE_ID =>
        KafkaError(PublicErrorMessage("Fenced instance ID", error.message(), ""), cause).toInternalError
      case Errors.ELIGIBLE_LEADERS_NOT_AVAILABLE =>
        KafkaError(PublicErrorMessage("Eligible leaders not available", error.message(), ""), cause).toInternalError
      case Errors.ELECTION_NOT_NEEDED =>
        KafkaError(PublicErrorMessage("Election not needed", error.message(), ""), cause).toInternalError
      case Errors.NO_REASSIGNMENT_IN_PROGRESS =>
        KafkaError(PublicErrorMessage("No reassignment in progress", error.message(), ""), cause).toInternalError
      case Errors.GROUP_SUBSCRIBED_TO_TOPIC =>
        KafkaError(PublicErrorMessage("Group subscribed to topic", error.message(), ""), cause).toInternalError
      // Replaces Kafka's text with a fixed description that the message does not match its
      // selected type, and reports it as BadRequest.
      case Errors.INVALID_RECORD =>
        KafkaError(
          PublicErrorMessage(
            "Invalid record",
            "The message provided has a wrong format regarding the type selected.",
            "Make sure the message type and the message value are consistent"
          ),
          cause
        ).toBadRequest
      // Commit, quota, fencing, resource and credential codes map to InternalError with Kafka's
      // text.
      case Errors.UNSTABLE_OFFSET_COMMIT =>
        KafkaError(PublicErrorMessage("Unstable offset commit", error.message(), ""), cause).toInternalError
      case Errors.THROTTLING_QUOTA_EXCEEDED =>
        KafkaError(PublicErrorMessage("Throttling quota exceeded", error.message(), ""), cause).toInternalError
      case Errors.PRODUCER_FENCED =>
        KafkaError(PublicErrorMessage("Producer fenced", error.message(), ""), cause).toInternalError
      case Errors.RESOURCE_NOT_FOUND =>
        KafkaError(PublicErrorMessage("Resource not found", error.message(), ""), cause).toInternalError
      case Errors.DUPLICATE_RESOURCE =>
        KafkaError(PublicErrorMessage("Duplicate resource", error.message(), ""), cause).toInternalError
      case Errors.UNACCEPTABLE_CREDENTIAL =>
        KafkaError(PublicErrorMessage("Unacceptable credential", error.message(), ""), cause).toInternalError
      // Voter-set, feature, snapshot, topic-ID and broker-registration codes follow the same
      // InternalError pattern.
      case Errors.INCONSISTENT_VOTER_SET =>
        KafkaError(PublicErrorMessage("Inconsistent voter set", error.message(), ""), cause).toInternalError
      case Errors.INVALID_UPDATE_VERSION =>
        KafkaError(PublicErrorMessage("Invalid update version", error.message(), ""), cause).toInternalError
      case Errors.FEATURE_UPDATE_FAILED =>
        KafkaError(PublicErrorMessage("Feature update failed", error.message(), ""), cause).toInternalError
      case Errors.PRINCIPAL_DESERIALIZATION_FAILURE =>
        KafkaError(PublicErrorMessage("Principal deserialization failure", error.message(), ""), cause).toInternalError
      case Errors.SNAPSHOT_NOT_FOUND =>
        KafkaError(PublicErrorMessage("Snapshot not found", error.message(), ""), cause).toInternalError
      case Errors.POSITION_OUT_OF_RANGE =>
        KafkaError(PublicErrorMessage("Position out of range", error.message(), ""), cause).toInternalError
      case Errors.UNKNOWN_TOPIC_ID =>
        KafkaError(PublicErrorMessage("Unknown topic ID", error.message(), ""), cause).toInternalError
      case Errors.DUPLICATE_BROKER_REGISTRATION =>
        KafkaError(PublicErrorMessage("Duplicate broker registration", error.message(), ""), cause).toInternalError
      case Errors.BROKER_ID_NOT_REGISTERED =>
        KafkaError(PublicErrorMessage("Broker ID not registered", error.message(), ""), cause).toInternalError
      case Errors.INCONSISTENT_TOPIC_ID =>
        KafkaError(PublicErrorMessage("Inconsistent topic ID", error.message(), ""), cause).toInternalError
      case Errors.INCONSISTENT_CLUSTER_ID =>
        KafkaError(PublicErrorMessage("Inconsistent cluster ID", error.message(), ""), cause).toInternalError
      case Errors.TRANSACTIONAL_ID_NOT_FOUND =>
        KafkaError(PublicErrorMessage("Transactional ID not found", error.message(), ""), cause).toInternalError
      case Errors.FETCH_SESSION_TOPIC_ID_ERROR =>
        KafkaError(PublicErrorMessage("Fetch session topic ID error", error.message(), ""), cause).toInternalError

      // Single-line cases with the same shape as those above: a heading, Kafka's text, no help and
      // InternalError.
      case Errors.INELIGIBLE_REPLICA => KafkaError(PublicErrorMessage("Ineligible replica", error.message(), ""), cause).toInternalError
      case Errors.NEW_LEADER_ELECTED => KafkaError(PublicErrorMessage("New leader elected", error.message(), ""), cause).toInternalError
      case Errors.FENCED_MEMBER_EPOCH => KafkaError(PublicErrorMessage("Fenced member epoch", error.message(), ""), cause).toInternalError
      case Errors.OFFSET_MOVED_TO_TIERED_STORAGE => KafkaError(PublicErrorMessage("Offset moved to tiered storage", error.message(), ""), cause).toInternalError
      case Errors.UNRELEASED_INSTANCE_ID => KafkaError(PublicErrorMessage("Unreleased instance ID", error.message(), ""), cause).toInternalError
      // The heading capitalises "Assignor", unlike the sentence-case headings elsewhere.
      case Errors.UNSUPPORTED_ASSIGNOR => KafkaError(PublicErrorMessage("Unsupported Assignor", error.message(), ""), cause).toInternalError
      // Last listed code.
      case Errors.STALE_MEMBER_EPOCH => KafkaError(PublicErrorMessage("Stale member epoch", error.message(), ""), cause).toInternalError

    })
  }
}
