/*
 * Counts how many of the given cluster nodes name themselves as controller. It sends each node a
 * describe-cluster request through a low-level Kafka network client, then compares the controller
 * id in each reply with the replying node's id. The client is polled in rounds until every node
 * has answered or failed to connect, or a ten-second deadline passes. Nodes that reply with a
 * version mismatch are asked again with a metadata request, and that reply is counted the same
 * way.
 */
package io.alrelin.devtools.api.core.adapters

import cats.data.NonEmptyList
import cats.syntax.all._
import io.alrelin.common.model.kafka.ControllerCount
import org.apache.kafka.clients.KafkaClient
import org.apache.kafka.common.Node
import org.apache.kafka.clients.ClientResponse
import org.apache.kafka.common.message.DescribeClusterRequestData
import org.apache.kafka.common.message.MetadataRequestData
import org.apache.kafka.common.requests.AbstractRequest
import org.apache.kafka.common.requests.DescribeClusterRequest
import org.apache.kafka.common.requests.DescribeClusterResponse
import org.apache.kafka.common.requests.MetadataRequest
import org.apache.kafka.common.requests.MetadataResponse
import org.apache.kafka.common.utils.Time
import zio.Task
import zio.ZIO
import zio.kafka.admin.AdminClient.Node as ZNode

import scala.jdk.CollectionConverters._

trait JavaClientWrapper {
  def controllerCount(nodes: List[ZNode]): Task[ControllerCount]
}

/**
 * All network work goes through the given client's ready, send, poll and connection-state calls.
 */
class JavaClientWrapperLive(kafkaClient: KafkaClient) extends JavaClientWrapper {
  override def controllerCount(nodes: List[ZNode]): Task[ControllerCount] =
    ZIO.scoped {
      for {
        now <- ZIO.succeed(Time.SYSTEM.milliseconds())
        responses <- describeAllNodes(nodes.map(_.asJava), now)
      } yield countControllers(responses)
    }

  private def sendRequest(
      nodeOrNodeId: Either[Node, String],
      request: AbstractRequest.Builder[?],
      deadline: Long,
      now: Long
  ) = {
    // The time left until the deadline becomes the request timeout.
    val timeoutMs = (deadline - now).toInt
    // A Node gives its numeric id as text, while a plain id string, used for retries addressed by
    // reply destination, passes through unchanged.
    val nodeId = nodeOrNodeId.fold(_.id.toString, identity)
    val clientRequest = kafkaClient.newClientRequest(
      nodeId,
      request,
      now,
      true,
      timeoutMs,
      null
    )
    // The request is built first so its correlation id can be logged, and its reply is collected
    // by a later poll.
    ZIO.logDebug(s"Sending $request to ${nodeOrNodeId
        .fold(_.toString, "node id " ++ _)}. correlationId=${clientRequest.correlationId()}, timeoutMs=$timeoutMs") *>
      ZIO.attempt(kafkaClient.send(clientRequest, now))
  }

  private def describeAllNodes(
      nodes: List[Node],
      now: Long,
      describeTimeoutMs: Int = 10000
  ): Task[List[Either[Node, ClientResponse]]] = {
    val deadline = now + describeTimeoutMs
    // Polls until every node has answered or failed to connect, or until the deadline is reached
    ZIO
      .iterate((now, nodes.toSet, List.empty[Either[Node, ClientResponse]]))({ case (t, _, rs) =>
        // A version-mismatch reply adds no result, so that node keeps the loop going until its
        // metadata reply arrives or time runs out.
        t <= deadline && rs.sizeIs < nodes.size
      }) { case (t, nonReadyNodes, receivedResponses) =>
        for {
          // Nodes that are not ready now stay pending and are checked again next round.
          ready <- ZIO.filter(nonReadyNodes)(node => ZIO.attempt(kafkaClient.ready(node, t)))
          stillNotReady = nonReadyNodes -- ready
          _ <- ZIO.logTrace(s"Client is not ready to send to ${stillNotReady.mkString(", ")}").unless(stillNotReady.isEmpty)
          // Ready nodes leave the pending set, so each node gets one describe-cluster request.
          _ <- ZIO.foreachDiscard(ready)(node => sendRequest(Left(node), new DescribeClusterRequest.Builder(new DescribeClusterRequestData()), deadline, t))
          pollTimeouts <- ZIO.foreach(nonReadyNodes.toList)(node => ZIO.attempt(kafkaClient.pollDelayMs(node, t)))
          // The wait is the longest poll delay among pending nodes, capped by the time left;
          // delays of 0 and 50 ms with 8000 ms left give 50.
          pollTimeout = NonEmptyList(deadline - t, pollTimeouts.maximumOption.toList).minimum
          _ <- ZIO.logTrace(s"Entering KafkaClient#poll(timeout=$pollTimeout)")
          responses <- ZIO.attemptBlocking(kafkaClient.poll(pollTimeout, t).asScala)
          _ <- ZIO.logTrace(s"KafkaClient#poll retrieved ${responses.size} response(s)")
          // Only nodes not ready this round are checked, and a failed connection becomes a Left
          // result that leaves the pending set.
          connectionFailed <- ZIO.filter(stillNotReady)(node => ZIO.attempt(kafkaClient.connectionFailed(node)))
          (versionMismatch, success) = responses.partition(_.versionMismatch() != null)
          // Time is read again after the blocking poll so retries and the next round use the
          // current time.
          nowAfterPoll <- ZIO.succeed(Time.SYSTEM.milliseconds())
          _ <- ZIO.foreachDiscard(versionMismatch)(response =>
                 // Nodes that answered with a version mismatch are asked again with a MetadataRequest
                 sendRequest(Right(response.destination()), new MetadataRequest.Builder(new MetadataRequestData().setTopics(
                   java.util.Collections.emptyList()
                 ).setAllowAutoTopicCreation(true)), deadline, nowAfterPoll)
               )
        } yield (nowAfterPoll, stillNotReady -- connectionFailed, receivedResponses ++ success.map(Right(_)) ++ connectionFailed.map(Left(_)))
      }
      .map(_._3)
  }

  /**
   * Left results and replies of other types count zero; a reply from node "2" naming controller 2
   * counts one.
   */
  private def countControllers(responses: List[Either[Node, ClientResponse]]): ControllerCount =
    ControllerCount(
      responses.count {
        case Right(response) => response.responseBody() match {
            case metadataResponse: MetadataResponse =>
              metadataResponse.data().controllerId().toString() == response.destination()
            case describeClusterResponse: DescribeClusterResponse =>
              describeClusterResponse.data().controllerId().toString() == response.destination()
            case _ => false
          }
        case _ => false
      }
    )

}
