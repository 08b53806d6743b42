/*
 * Sends a Kafka ApiVersions request to one chosen broker by reaching into a KafkaAdminClient's
 * private internals and returns the response as a ZIO task. At construction, the implementation
 * loads the client's private inner classes and grabs its clock, its background runnable and the
 * deadline and call methods. Each apiVersion call builds a javassist subclass of the private Call
 * type whose abstract methods complete a KafkaFutureImpl. It then hands that object to the
 * runnable, and the ZIO adapter waits on the future.
 */
package io.alrelin.devtools.api.core.adapters.apiversion

import io.alrelin.devtools.api.common.types.cluster.NodeId
import javassist.util.proxy.{MethodFilter, MethodHandler, ProxyFactory}
import org.apache.kafka.clients.admin.{Admin, KafkaAdminClient}
import org.apache.kafka.common.internals.KafkaFutureImpl
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.{ApiVersionsRequest, ApiVersionsResponse}
import org.apache.kafka.common.utils.Time
import zio.kafka.admin.AdminClient
import zio.{Task, ZIO}

import java.lang.reflect.{Constructor, Method, Modifier}
import scala.util.Try

trait ApiVersionCaller {
  def apiVersion(brokerId: NodeId): Task[ApiVersionsResponse]
}

/*
 * WARNING: this class is using reflection to call the Kafka Admin API.
 */
object ApiVersionCaller {
  def apply(client: Admin): Try[ApiVersionCaller] = {
    // All reflective lookups run eagerly in the constructor, so a client whose internals don't
    // match fails here as a Failure rather than on the first request.
    Try(new ApiVersionCallerImpl(client))
  }

  /**
   * getDeclaredMethod sees only methods declared on the object's runtime class itself, not
   * inherited ones; setAccessible lets private ones be invoked.
   */
  private[apiversion] def privateMethod[T](o: AnyRef)(name: String, argsTypes: Class[_]*): Method = {
    val clazz  = o.getClass()
    val method = clazz.getDeclaredMethod(name, argsTypes: _*)
    method.setAccessible(true)
    method
  }

  /**
   * The cast to T is unchecked under erasure, so a wrong T only fails where the value is later
   * used.
   */
  private[apiversion] def privateField[T](o: AnyRef)(name: String): T = {
    val clazz = o.getClass()
    val field = clazz.getDeclaredField(name)
    field.setAccessible(true)
    field.get(o).asInstanceOf[T]
  }
}

final private[adapters] class ApiVersionCallerImpl private[adapters] (client: Admin) extends ApiVersionCaller {
  import ApiVersionCaller._

  /**
   * Inner classes are loaded through the client's own class loader so they are the same Class
   * objects the client instance uses.
   */
  private val clientClassLoader = client.getClass().getClassLoader()

  private val Call         = clientClassLoader.loadClass("org.apache.kafka.clients.admin.KafkaAdminClient$Call")
  private val NodeProvider = clientClassLoader.loadClass("org.apache.kafka.clients.admin.KafkaAdminClient$NodeProvider")

  /**
   * ConstantNodeIdProvider is an inner class, so its constructor takes the enclosing
   * KafkaAdminClient first and the broker id second.
   */
  private val ConstantNodeIdProviderConstructor: Constructor[_] = {
    val constantNodeIdProviderClass = clientClassLoader
      .loadClass(
        "org.apache.kafka.clients.admin.KafkaAdminClient$ConstantNodeIdProvider"
      )
    val constructor = constantNodeIdProviderClass
      .getDeclaredConstructor(classOf[KafkaAdminClient], classOf[Int])
    constructor.setAccessible(true)
    constructor
  }

  private val time                     = privateField[Time](client)("time")
  private val runnable: AnyRef         = privateField(client)("runnable")
  /**
   * Parameter types must match the declaration exactly, hence the boxed java.lang.Integer for the
   * second argument.
   */
  private val calcDeadlineMsMethod     = privateMethod(client)("calcDeadlineMs", classOf[Long], classOf[java.lang.Integer])
  private val callMethod: Method      = privateMethod(runnable)("call", Call, classOf[Long])

  override def apiVersion(brokerId: NodeId): Task[ApiVersionsResponse] = {
    // Building the future and enqueuing the call inside ZIO.attempt turns reflection exceptions
    // into task failures; the task completes once the proxy's handlers complete the future.
    AdminClient.fromKafkaFuture(
      ZIO.attempt {
        val future = new KafkaFutureImpl[ApiVersionsResponse]
        // The same timestamp feeds both the deadline and the call method, so they agree on the
        // current time.
        val now    = time.milliseconds()

        val callInstance = createCallInstance(brokerId, now, future)

        callMethod.invoke(runnable, callInstance, now.asInstanceOf[AnyRef])

        future
      }
    )
  }

  private def createCallInstance(brokerId: Int, now: Long, future: KafkaFutureImpl[ApiVersionsResponse]): AnyRef = {
    // We create a proxy of the Call class, overriding the createRequest and handleResponse methods
    // to build our version request and send the response to our future
    // This is necessary because most classes we need to build the Call instance are private
    val factory = new ProxyFactory()
    factory.setSuperclass(Call)
    factory.setFilter(
      new MethodFilter {
        override def isHandled(method: Method): Boolean =
          // Only abstract methods of Call are routed to the handler; concrete ones keep their own
          // behaviour.
          Modifier.isAbstract(method.getModifiers())
      }
    )

    val handler = new MethodHandler {
      override def invoke(
          self: scala.Any,
          thisMethod: Method,
          proceed: Method,
          args: Array[AnyRef]
      ): AnyRef = {
        thisMethod.getName() match {
          case "createRequest"  => createRequest()
          // The result is boxed because the handler must return AnyRef.
          case "handleResponse" => java.lang.Boolean.valueOf(handleResponse(args.head.asInstanceOf[ApiVersionsResponse]))
          case "handleFailure"  => java.lang.Boolean.valueOf(handleFailure(args.head.asInstanceOf[Throwable]))
          case _                => thisMethod.invoke(self, args)
        }
      }

      private def createRequest(): ApiVersionsRequest.Builder = {
        new ApiVersionsRequest.Builder()
      }

      private def handleResponse(apiVersionsResponse: ApiVersionsResponse): Boolean = {
        // A response carrying any error code other than NONE fails the future with the exception
        // Errors maps that code to, instead of returning the response.
        if (apiVersionsResponse.data().errorCode() == Errors.NONE.code()) {
          future.complete(apiVersionsResponse)
        } else {
          future.completeExceptionally(Errors.forCode(apiVersionsResponse.data().errorCode()).exception())
        }
      }

      private def handleFailure(throwable: Throwable): Boolean = {
        future.completeExceptionally(throwable)
      }
    }

    // The types array must match Call's constructor in order: enclosing client, call name,
    // deadline, node provider pinned to brokerId.
    factory.create(
      Array(classOf[KafkaAdminClient], classOf[String], classOf[Long], NodeProvider),
      Array(client, "version", calcDeadlineMs(now).asInstanceOf[AnyRef], constantNodeIdProvider(brokerId)),
      handler
    )
  }

  private def calcDeadlineMs(now: Long): Long = {
    // null is passed for the Integer parameter.
    calcDeadlineMsMethod.invoke(client, now.asInstanceOf[AnyRef], null).asInstanceOf[Long]
  }

  private def constantNodeIdProvider(brokerId: Int) = {
    ConstantNodeIdProviderConstructor.newInstance(client, brokerId.asInstanceOf[AnyRef])
  }
}
