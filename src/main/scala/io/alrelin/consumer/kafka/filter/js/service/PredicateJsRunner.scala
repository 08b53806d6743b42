/*
 * Compiles user JavaScript filters into a fresh Nashorn engine on each call and runs them against
 * Kafka records. makeJsPredicate builds the engine, loads the helper prelude and a JSON.parse
 * wrapper, and compiles every script. If any script fails to compile, it fails with a SyntaxError
 * that lists all of them; otherwise it returns a JsPredicate holding the compiled functions.
 * JsPredicate.apply renders a MemoizedRecord as JSON text and parses it inside the engine. It then
 * calls the scripts in order, under a timeout, until one returns false or errs.
 */
package io.alrelin.consumer.kafka.filter.js.service

import com.dashjoin.jsonata.Jsonata
import com.fasterxml.jackson.databind.ObjectMapper
import io.alrelin.consumer.kafka.FilterResult.FilteringError.PredicateExecutionException
import io.alrelin.consumer.kafka.filter.{FilterTargetCompat, MemoizedRecord}
import io.alrelin.consumer.kafka.filter.js.error.PredicateJsRunnerError
import io.alrelin.consumer.kafka.filter.js.error.PredicateJsRunnerError.{ContextError, SyntaxError}
import io.alrelin.consumer.kafka.filter.js.model.Predicate.{JsScriptName, JsScripts}
import io.alrelin.serde.domain.DeserializedData
import io.circe.{Json, parser}
import org.openjdk.nashorn.api.scripting.{ClassFilter, JSObject, NashornScriptEngineFactory}
import zio.*

import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicReference
import javax.script.ScriptEngine
import scala.collection.immutable.SeqMap
import scala.util.Try

/** Runs the user's JavaScript predicates on records (Nashorn engine). */
trait PredicateJsRunner {
  /** Compiles the scripts in an engine of their own; a script that does not compile is a SyntaxError. */
  def makeJsPredicate(scripts: JsScripts): ZIO[Scope, PredicateJsRunnerError, JsPredicate]
}

object PredicateJsRunner {
  /**
   * One stateless runner serves every caller; engine state lives in each JsPredicate, because
   * every makeJsPredicate call builds its own engine.
   */
  val live: ULayer[PredicateJsRunner] = ZLayer.succeed(new PredicateJsRunnerLive)
}

/** Keeps a record when every script returns true for it, in the order given. */
final class JsPredicate private[service] (parseJson: JSObject, scripts: List[(JsScriptName, JSObject)]) {

  /**
   * Fails with PredicateExecutionException when a script throws, returns a non-boolean or outruns
   * the timeout; a key or value that fails to deserialize does not fail here but reaches scripts
   * as null.
   */
  def apply(record: MemoizedRecord, timeout: Duration): IO[PredicateExecutionException, Boolean] =
    JsPredicate.recordJson(record).flatMap { json =>
      // Nashorn does not heed interruption, so a script still running at the timeout is stopped with its thread.
      val runner = new AtomicReference[Thread]
      // On interruption, the cancel effect stops the thread recorded in runner. Its lock pairs
      // with the clearing in finally, so once run has returned the cancel finds null and leaves
      // the pooled thread alone. disconnect lets the timeout fire without waiting for that stop to
      // complete, and orDie turns anything thrown outside run's own Try into a defect.
      ZIO
        .attemptBlockingCancelable {
          // Recorded before any script starts, so the cancel effect knows which blocking thread to
          // stop.
          runner.set(Thread.currentThread)
          try run(json)
          finally runner.synchronized(runner.set(null))
        }(ZIO.succeed(runner.synchronized(Option(runner.get).foreach(_.stop()))))
        .orDie
        .disconnect
        .timeoutFail(PredicateExecutionException(s"The JavaScript filter took more than ${timeout.render}"))(timeout)
        .absolve
    }

  /**
   * Runs on the blocking thread; scripts receive the parsed object, not the JSON text.
   */
  private def run(json: String): Either[PredicateExecutionException, Boolean] = {
    val record = parseJson.call(null, json)
    // The fold short-circuits: once the accumulator is Right(false) or a Left, the remaining
    // scripts are skipped. With scripts a, b and c, where a returns true and b returns false, c
    // never runs and the result is Right(false).
    scripts.foldLeft[Either[PredicateExecutionException, Boolean]](Right(true)) {
      // An error message is prefixed with the script name; a null exception message falls back to
      // the exception's class name.
      case (Right(true), (name, script)) =>
        Try(script.call(null, record)).toEither.left
          .map(e => PredicateExecutionException(s"$name: ${Option(e.getMessage).getOrElse(e.getClass.getName)}"))
          .flatMap {
            // Nashorn hands a JS boolean back as java.lang.Boolean; anything else, such as 1 or
            // the string "true", is an error naming the script, not a truthy value.
            case b: java.lang.Boolean => Right(b.booleanValue)
            case other                => Left(PredicateExecutionException(s"$name: returned $other instead of a boolean"))
          }
      case (done, _) => done
    }
  }
}

object JsPredicate {
  /**
   * The `record` a script sees: key and value as JSON when they parse as JSON, else as text, null when absent or
   * not deserializable; headers by name (a string, or an array when repeated); sizes and schema registry ids.
   */
  private[service] def recordJson(record: MemoizedRecord): UIO[String] = {
    // A failed deserialization and an absent key or value both give null. Text that parses as JSON
    // is embedded as that JSON, so 42 becomes a number and {"a":1} an object, while plain hello
    // becomes the string "hello".
    def data(io: IO[Throwable, Option[DeserializedData]]): UIO[Json] =
      io.fold(_ => Json.Null, _.fold(Json.Null)(d => parser.parse(d.value).getOrElse(Json.fromString(d.value))))
    // A null byte array and bytes for which FilterTargetCompat.schemaIdOf yields no id both give
    // null.
    def schemaId(bytes: Array[Byte]): Json =
      Option(bytes).flatMap(FilterTargetCompat.schemaIdOf).fold(Json.Null)(Json.fromInt)
    val raw = record.raw
    // Header values are decoded as UTF-8, and a null value becomes null. Headers that share a name
    // are grouped in arrival order: a=x, a=y, b=z gives {"a":["x","y"],"b":"z"}.
    val headers = raw.headers().toArray.toList
      .groupMap(_.key())(h => Option(h.value()).fold(Json.Null)(v => Json.fromString(new String(v, StandardCharsets.UTF_8))))
      .map { case (name, values) => name -> (if (values.size == 1) values.head else Json.fromValues(values)) }
    // Both sides go through the memoized effects, so other readers of the same record reuse the
    // result; the compact text is what run passes to the engine's JSON.parse.
    data(record.deserializedKey).zipWith(data(record.deserializedValue)) { (key, value) =>
      Json
        .obj(
          "key"                 -> key,
          "value"               -> value,
          "headers"             -> Json.fromFields(headers),
          "serializedKeySize"   -> Json.fromInt(raw.serializedKeySize()),
          "serializedValueSize" -> Json.fromInt(raw.serializedValueSize()),
          "keySchemaId"         -> schemaId(raw.key()),
          "valueSchemaId"       -> schemaId(raw.value())
        )
        .noSpaces
    }
  }
}

final class PredicateJsRunnerLive extends PredicateJsRunner {
  import PredicateJsRunnerLive.*

  override def makeJsPredicate(scripts: JsScripts): ZIO[Scope, PredicateJsRunnerError, JsPredicate] =
    for {
      // Failures while creating the engine or loading the prelude become ContextError. The prelude
      // runs in the same engine the scripts compile into, so jsonata and the prototype helpers
      // exist when the scripts run.
      engine    <- ZIO.attemptBlocking {
                     // The ClassFilter rejects every Java class name, so scripts cannot load Java
                     // classes.
                     val engine = new NashornScriptEngineFactory().getScriptEngine(
                       Array("--language=es6"),
                       classOf[NashornScriptEngineFactory].getClassLoader,
                       new ClassFilter { override def exposeToScripts(name: String): Boolean = false }
                     )
                     // The Scala constructor is exposed only as __jsonata; the prelude wraps it as
                     // jsonata, so scripts pass and receive JS values rather than JSON text.
                     engine.put("__jsonata", (expression: String) => new JsonataExpression(expression))
                     engine.eval(prelude)
                     engine
                   }.mapError(ContextError.apply)
      // Compiled once per engine and reused by run for every record.
      parseJson <- ZIO.attemptBlocking(engine.eval("(function(json) { return JSON.parse(json); })").asInstanceOf[JSObject])
                     .mapError(ContextError.apply)
      // Every script is compiled, even after a failure, so the SyntaxError lists all invalid
      // scripts in their given order.
      compiled  <- ZIO.succeedBlocking(scripts.toList.map { case (name, code) => name -> compile(engine, code) })
      invalid    = SeqMap.from(compiled.collect { case (name, Left(error)) => name -> error })
      _         <- ZIO.fail(SyntaxError(invalid)).when(invalid.nonEmpty)
    } yield new JsPredicate(parseJson, compiled.collect { case (name, Right(fn)) => name -> fn })
}

object PredicateJsRunnerLive {
  /** A script is an expression (`record.key > 42`) or a function body that returns (`if (...) return true; ...`). */
  private def compile(engine: ScriptEngine, code: String): Either[String, JSObject] = {
    // The cast sits inside Try, so source that evaluates to something other than a JS object also
    // lands in Left.
    def eval(source: String) = Try(engine.eval(source).asInstanceOf[JSObject]).toEither
    // A trailing semicolon is stripped because return (x;) does not parse: "record.key > 42;"
    // becomes (function(record) { return (record.key > 42\n); }).
    val expression = code.trim.stripSuffix(";")
    // The newline before the closing parenthesis or brace stops a trailing // comment from
    // swallowing it. When both forms fail, the message reported is from the function-body attempt,
    // because orElse keeps the last error.
    eval(s"(function(record) { return ($expression\n); })")
      .orElse(eval(s"(function(record) { $code\n})"))
      .left
      .map(e => Option(e.getMessage).getOrElse(e.getClass.getName))
  }

  /**
   * A single Jackson mapper, shared by every JsonataExpression, converts between JSON text and
   * Java objects.
   */
  private val mapper = new ObjectMapper()

  /** An expression compiled by the JSONata library, run on JSON text; the result as JSON text, null when undefined. */
  final class JsonataExpression(expression: String) {
    /**
     * Compiled once for each jsonata(...) call made in a script; evaluate reuses the compiled
     * expression.
     */
    private val compiled = Jsonata.jsonata(expression)

    def evaluate(json: String): String =
      // A null json, which the prelude sends for undefined, reaches JSONata as null; a null result
      // comes back as null, which the prelude turns into undefined.
      Option(compiled.evaluate(Option(json).map(mapper.readValue(_, classOf[Object])).orNull)).map(mapper.writeValueAsString).orNull
  }

  /**
   * The helpers scripts may call: isEmpty/isBlank on strings, between on numbers, includesValue/includesKey on objects,
   * and `jsonata(expression).evaluate(value)`.
   */
  private val prelude =
    """var jsonata = (function(compile) {
      |  return function(expression) {
      |    var compiled = compile.apply(expression);
      |    return { evaluate: function(value) {
      |      var result = compiled.evaluate(value === undefined ? null : JSON.stringify(value));
      |      return result == null ? undefined : JSON.parse(result);
      |    } };
      |  };
      |})(__jsonata);
      |(function() {
      |  function def(proto, name, fn) { Object.defineProperty(proto, name, { value: fn, enumerable: false, configurable: true, writable: true }); }
      |  function test(arg) { return typeof arg === 'function' ? arg : function(x) { return x === arg; }; }
      |  def(String.prototype, 'isEmpty', function() { return this.length === 0; });
      |  def(String.prototype, 'isBlank', function() { return this.trim().length === 0; });
      |  def(Number.prototype, 'between', function(min, max, inclusive) {
      |    var v = this.valueOf();
      |    return inclusive === false ? (v > min && v < max) : (v >= min && v <= max);
      |  });
      |  def(Object.prototype, 'includesValue', function(arg) {
      |    var t = test(arg), self = this;
      |    return Object.keys(self).some(function(k) { return t(self[k]); });
      |  });
      |  def(Object.prototype, 'includesKey', function(arg) { return Object.keys(this).some(test(arg)); });
      |})();""".stripMargin
}
