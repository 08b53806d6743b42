/*
 * Tests record filters against two records. order has key k1, amount 42 and header source=web, and
 * other has a null key, amount 7 and no headers. record builds a MemoizedRecord whose key and
 * value are read as JSON, and keeps runs a filter over both, returning one Boolean per record in
 * that order. Also covered are the wire-format schema id, JavaScript and JSONata predicates, jq
 * projections, and script errors and timeouts.
 */
package io.alrelin.consumer.kafka.filter

import io.alrelin.consumer.kafka.JqService
import io.alrelin.consumer.kafka.filter.FilterTarget.*
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.*
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.JsonFilter.{JsonFormatFilter, JsonPath}
import io.alrelin.consumer.kafka.filter.js.error.PredicateJsRunnerError.SyntaxError
import io.alrelin.consumer.kafka.filter.js.model.Predicate.JsScripts
import io.alrelin.consumer.kafka.filter.js.service.PredicateJsRunnerLive
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.serde.domain.{DeserializedData, DeserializedFormat}
import org.apache.kafka.clients.consumer.ConsumerRecord
import zio.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.immutable.SeqMap

class FiltersSpec extends JUnitRunnableSpec {
  private def record(key: String, value: String, header: (String, String)*): UIO[MemoizedRecord] = {
    // A null key stays null in the raw record and becomes None in its deserialized data.
    val raw = new ConsumerRecord[Array[Byte], Array[Byte]]("t", 0, 0L, Option(key).map(_.getBytes(UTF_8)).orNull, value.getBytes(UTF_8))
    header.foreach { case (k, v) => raw.headers().add(k, v.getBytes(UTF_8)) }
    def data(s: String) = ZIO.succeed(Option(s).map(DeserializedData(DeserializedFormat.DeserializedJson, _)))
    MemoizedRecord.make(raw, data(key), data(value))
  }
  private val order = record("k1", """{"amount": 42, "tags": {"vip": "yes"}}""", "source" -> "web")
  private val other = record(null, """{"amount": 7}""")

  private def keeps(target: FilterTarget) =
    ZIO.foreach(List(order, other))(_.flatMap(FilterTargetCompat.toFilter(target).run))

  def spec = suite("consume filters")(
    test("structured filters test key, value, headers and JSON paths") {
      for {
        byPath   <- keeps(Value(JsonPath(".amount", JsonFormatFilter.NumericJsonFilter(NumericFilter.GreaterThan(10)))))
        nullKey  <- keeps(Key(IsNull))
        byHeader <- keeps(HeaderValue(StringFilter.Equals("web")))
        // Size counts the value bytes: the value of other is 13 bytes, and the value of order is
        // longer than 20.
        bySize   <- keeps(Value(AboveSize(Natural(20))))
      } yield assertTrue(byPath == List(true, false), nullKey == List(false, true), byHeader == List(true, false), bySize == List(true, false))
    },
    test("AllOf needs every filter, OneOf any") {
      // a holds only for order, whose key starts with k, and b only for other, so AllOf keeps
      // neither and OneOf keeps both.
      val a = Key(StringFilter.StartsWith("k")); val b = Value(StringFilter.Contains("\"amount\": 7"))
      for { all <- keeps(AllOf(a, List(b))); one <- keeps(OneOf(a, List(b))) } yield assertTrue(all == List(false, false), one == List(true, true))
    },
    test("the registry schema id is read from the wire format") {
      // Magic byte 0, then 0, 0, 1, 2 big-endian, gives 1 × 256 + 2 = 258, and the trailing 9 is
      // payload. A buffer starting with 1 gives no id.
      assertTrue(FilterTargetCompat.schemaIdOf(Array[Byte](0, 0, 0, 1, 2, 9)).contains(258), FilterTargetCompat.schemaIdOf(Array[Byte](1, 0, 0, 1, 2)).isEmpty)
    },
    test("JavaScript predicates keep the records for which every script returns true; jsonata(...) runs JSONata on a value") {
      ZIO.scoped {
        for {
          // Both scripts must return true, and both a bare expression and a return statement are
          // accepted. other fails the amount check.
          p    <- new PredicateJsRunnerLive().makeJsPredicate(JsScripts.wrap(SeqMap("big" -> "record.value.amount > 10", "web" -> "return record.headers.source === 'web';")))
          kept <- ZIO.foreach(List(order, other))(_.flatMap(p(_, 5.seconds)))
          // order gives 42 × 2 = 84, and other gives 14.
          j    <- new PredicateJsRunnerLive().makeJsPredicate(JsScripts.wrap(SeqMap("jsonata" -> "jsonata('{\"n\": amount * 2}').evaluate(record.value).n === 84")))
          byJ  <- ZIO.foreach(List(order, other))(_.flatMap(j(_, 5.seconds)))
        } yield assertTrue(kept == List(true, false), byJ == List(true, false))
      }
    },
    test("jq projections: objects, pipes with builtins, several outputs as one array; a program that does not parse fails") {
      val value = """{"id": 1, "items": [{"name": "a", "price": 2}, {"name": "b", "price": 3}]}"""
      assertTrue(
        JqService.projectAsJson("{id: .id}", value) == Right("""{"id":1}"""),
        JqService.projectAsJson(".items | map(.price)", value) == Right("[2,3]"),
        JqService.projectAsJson(".items[] | .name", value) == Right("""["a","b"]"""),
        JqService.projectAsJson(".items[", value).isLeft
      )
    },
    test("a script that does not compile is reported by name, one that throws fails the record, one that never ends times out and stops") {
      // True while any thread is still running a Nashorn-compiled script; used to see that a
      // timed-out script was stopped.
      def scriptRunning = Thread.getAllStackTraces.values.stream.anyMatch(_.exists(_.getClassName.startsWith("org.openjdk.nashorn.internal.scripts")))
      for {
        broken <- ZIO.scoped(new PredicateJsRunnerLive().makeJsPredicate(JsScripts.wrap(SeqMap("ok" -> "true", "bad" -> "record.value.(")))).flip
        // other has a null key, so record.key.x throws, and the failure is named after the script.
        thrown <- ZIO.scoped(new PredicateJsRunnerLive().makeJsPredicate(JsScripts.wrap(SeqMap("npe" -> "record.key.x.y")))
                    .flatMap(p => other.flatMap(p(_, 5.seconds)))).flip.map(_.toString)
        looped <- ZIO.scoped(new PredicateJsRunnerLive().makeJsPredicate(JsScripts.wrap(SeqMap("loop" -> "while (true) {}")))
                    .flatMap(p => other.flatMap(r => Live.live(p(r, 1.second))))).flip.map(_.toString)
        // Polls every 100 ms, for up to 10 seconds, until no script thread remains.
        ended  <- Live.live((ZIO.sleep(100.millis) *> ZIO.succeed(scriptRunning)).repeatUntil(!_).timeout(10.seconds))
      } yield assertTrue(broken.asInstanceOf[SyntaxError].invalidScripts.keySet == Set("bad"), thrown.startsWith("PredicateExecutionException(npe"),
        looped.contains("took more than"), ended.isDefined)
    }
  )
}
