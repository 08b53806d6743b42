// Stand-in for a ksqlDB server (its public REST API: /info, /ksql, /query-stream, /query): an in-memory catalogue over the real Kafka broker.
package standins

import io.circe.Json
import io.circe.syntax.*
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.clients.consumer.{ConsumerRecord, KafkaConsumer}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.time.{Duration, Instant}
import java.util.concurrent.{ExecutionException, TimeUnit}
import java.util.{Optional, Properties, UUID}
import scala.collection.mutable
import scala.jdk.CollectionConverters.*

/**
 * Sources and persistent queries live only in these maps and are lost when the process stops.
 * ksqlDB records statements in its command topic and replays them on restart.
 */
final class KsqlDbServer(bootstrap: String) {
  private final case class Column(name: String, tpe: String, key: Boolean)
  private final class Source(val name: String, val kind: String, val topic: String, val keyFormat: String, val columns: List[Column],
                             val statement: String, val partitions: Int, val replicas: Int) {
    @volatile var consumed, produced, lastMessage = 0L
  }
  private final case class Select(items: List[(String, String)], from: Source, where: Option[Expr], whereText: String, push: Boolean, limit: Option[Int]) {
    def columns: List[Column] = items.map { case (c, alias) =>
      from.columns.find(_.name == c).fold(Column(alias, "BIGINT", key = false))(col => Column(alias, col.tpe, col.key))
    }
  }
  private final class Persistent(val id: String, val sql: String, val select: Select, val sink: Source) {
    @volatile var running = true
    @volatile var state   = "RUNNING"
    var thread: Thread    = null
  }

  private sealed trait Expr
  private final case class Lit(v: Json)                          extends Expr
  private final case class Col(name: String)                     extends Expr
  private final case class Bin(op: String, l: Expr, r: Expr)      extends Expr
  private final case class Not(e: Expr)                           extends Expr
  private final case class IsNull(e: Expr, negated: Boolean)      extends Expr

  private val version  = sys.env.getOrElse("KSQLDB_VERSION", "0.29.0")
  private val sources  = mutable.LinkedHashMap.empty[String, Source]
  private val queries  = mutable.LinkedHashMap.empty[String, Persistent]
  private var sequence = 0L

  private lazy val admin = {
    val p = new Properties()
    p.put("bootstrap.servers", bootstrap)
    p.put("request.timeout.ms", "10000")
    p.put("default.api.timeout.ms", "15000")
    Admin.create(p)
  }

  private def fail(msg: String, statement: String = "", code: Int = 40001): Nothing =
    throw Fail(Http.json(400, Json.obj(
      "@type" -> (if (code == 40001) "statement_error" else "generic_error").asJson, "error_code" -> code.asJson,
      "message" -> msg.asJson, "statementText" -> statement.asJson, "entities" -> Json.arr()
    )))

  def handle(r: Req): Resp = (r.method, r.path) match {
    case ("GET", List("info")) =>
      val clusterId =
        try admin.describeCluster().clusterId().get(10, TimeUnit.SECONDS)
        catch { case e: Exception => throw Fail(Http.json(503, Json.obj("@type" -> "generic_error".asJson, "error_code" -> 50300.asJson, "message" -> s"Kafka is unreachable: $e".asJson))) }
      // serverStatus is always RUNNING here, and kafkaClusterId comes straight from the broker,
      // whereas ksqlDB reports its own current server state.
      Http.json(200, Json.obj("KsqlServerInfo" -> Json.obj(
        "version" -> version.asJson, "kafkaClusterId" -> clusterId.asJson, "ksqlServiceId" -> "default_".asJson, "serverStatus" -> "RUNNING".asJson
      )))
    case ("POST", List("ksql"))         => ksql(r)
    case ("POST", List("query-stream")) => queryStream(r)
    case ("POST", List("query"))        => query(r)
    case _                              => Http.json(404, Json.obj("@type" -> "generic_error".asJson, "error_code" -> 40400.asJson, "message" -> "Not found".asJson))
  }

  // ---- text helpers

  private def ident(s: String): String = { val t = s.trim; if (t.startsWith("`") && t.endsWith("`")) t.drop(1).dropRight(1) else t.toUpperCase }

  /** Splits on `sep` outside quotes and outside (), <> nesting. */
  private def split(s: String, sep: Char): List[String] = {
    val out   = mutable.ListBuffer.empty[String]
    val cur   = new StringBuilder
    var depth = 0
    var quote = false
    s.foreach { ch =>
      if (ch == '\'') quote = !quote
      if (!quote && (ch == '(' || (ch == '<' && sep == ','))) depth += 1
      if (!quote && (ch == ')' || (ch == '>' && sep == ','))) depth -= 1
      if (!quote && depth == 0 && ch == sep) { out += cur.toString.trim; cur.clear() }
      else cur += ch
    }
    out += cur.toString.trim
    out.toList.filter(_.nonEmpty)
  }

  /** Index of the parenthesis closing the one at `open`. */
  private def closing(s: String, open: Int): Int = {
    var depth = 0
    var quote = false
    (open until s.length).find { i =>
      if (s(i) == '\'') quote = !quote
      if (!quote && s(i) == '(') depth += 1
      if (!quote && s(i) == ')') depth -= 1
      depth == 0
    }.getOrElse(fail("Unbalanced parentheses", s))
  }

  private def literal(s: String): Json = s.trim match {
    case q if q.startsWith("'")                                  => q.drop(1).dropRight(1).replace("''", "'").asJson
    case n if n.equalsIgnoreCase("null")                         => Json.Null
    case b if b.equalsIgnoreCase("true") || b.equalsIgnoreCase("false") => b.equalsIgnoreCase("true").asJson
    case n => n.toDoubleOption.fold(fail(s"Invalid literal $n"))(_ => Json.fromBigDecimal(BigDecimal(n)))
  }

  private def baseType(t: String): String = t.trim.toUpperCase.takeWhile(c => c.isLetter || c == '_') match {
    case "INT"     => "INTEGER"
    case "VARCHAR" => "STRING"
    case other     => other
  }

  private def typeName(t: String): String = if (t.contains("<")) t.trim.toUpperCase else baseType(t)

  private def schemaJson(t: String): Json = {
    val inner = t.trim.dropWhile(_ != '<').drop(1).dropRight(1)
    baseType(t) match {
      case "STRUCT" =>
        val fields = split(inner, ',').map { f =>
          val (n, rest) = f.trim.span(!_.isWhitespace)
          Json.obj("name" -> ident(n).asJson, "schema" -> schemaJson(rest))
        }
        Json.obj("type" -> "STRUCT".asJson, "fields" -> fields.asJson, "memberSchema" -> Json.Null)
      case "ARRAY" => Json.obj("type" -> "ARRAY".asJson, "fields" -> Json.Null, "memberSchema" -> schemaJson(inner))
      case "MAP"   => Json.obj("type" -> "MAP".asJson, "fields" -> Json.Null, "memberSchema" -> schemaJson(split(inner, ',').last))
      case other   => Json.obj("type" -> other.asJson, "fields" -> Json.Null, "memberSchema" -> Json.Null)
    }
  }

  private def fieldsJson(cols: List[Column]): Json =
    cols.map(c => Json.obj("name" -> c.name.asJson, "schema" -> schemaJson(c.tpe), "type" -> (if (c.key) "KEY".asJson else Json.Null))).asJson

  // ---- WHERE expressions

  private def parseExpr(text: String): Expr = {
    // WHERE here understands only comparisons, AND, OR, NOT and IS [NOT] NULL over columns and
    // literals. ksqlDB also accepts functions, arithmetic, LIKE, BETWEEN and IN, which are
    // rejected here.
    val toks = """'(?:[^']|'')*'|`[^`]*`|-?\d+(?:\.\d+)?|<=|>=|!=|<>|[=<>()]|\w+""".r.findAllIn(text).toVector
    var i    = 0
    def peek = toks.lift(i).map(_.toUpperCase)
    def next(): String = { i += 1; toks(i - 1) }
    def or(): Expr  = { var e = and(); while (peek.contains("OR")) { next(); e = Bin("OR", e, and()) }; e }
    def and(): Expr = { var e = not(); while (peek.contains("AND")) { next(); e = Bin("AND", e, not()) }; e }
    def not(): Expr = if (peek.contains("NOT")) { next(); Not(not()) } else cmp()
    def cmp(): Expr = {
      val l = atom()
      peek match {
        case Some(op @ ("=" | "!=" | "<>" | "<" | "<=" | ">" | ">=")) => next(); Bin(op, l, atom())
        case Some("IS") =>
          next()
          val negated = peek.contains("NOT")
          if (negated) next()
          if (!peek.contains("NULL")) fail(s"Expected NULL in: $text")
          next()
          IsNull(l, negated)
        case _ => l
      }
    }
    def atom(): Expr = peek match {
      case None      => fail(s"Unexpected end of expression: $text")
      case Some("(") =>
        next()
        val e = or()
        if (!peek.contains(")")) fail(s"Missing ')' in: $text")
        next()
        e
      case Some(t) if t.startsWith("'") || t.head.isDigit || t.startsWith("-") || Set("TRUE", "FALSE", "NULL")(t) => Lit(literal(next()))
      case Some(_) => Col(ident(next()))
    }
    val e = or()
    if (i < toks.size) fail(s"Unexpected '${toks(i)}' in: $text")
    e
  }

  private def columnsOf(e: Expr): List[String] = e match {
    case Col(n)       => List(n)
    case Bin(_, l, r) => columnsOf(l) ++ columnsOf(r)
    case Not(x)       => columnsOf(x)
    case IsNull(x, _) => columnsOf(x)
    case Lit(_)       => Nil
  }

  private def eval(e: Expr, row: Map[String, Json]): Json = e match {
    case Lit(v)           => v
    case Col(n)           => row.getOrElse(n, Json.Null)
    case Not(x)           => eval(x, row).asBoolean.fold(Json.Null)(b => (!b).asJson)
    case IsNull(x, neg)   => (eval(x, row).isNull != neg).asJson
    case Bin("AND", a, b) => (truth(a, row) && truth(b, row)).asJson
    case Bin("OR", a, b)  => (truth(a, row) || truth(b, row)).asJson
    case Bin(op, a, b) =>
      val (x, y) = (eval(a, row), eval(b, row))
      if (x.isNull || y.isNull) Json.Null
      else {
        val c = (x.asNumber.flatMap(_.toBigDecimal), y.asNumber.flatMap(_.toBigDecimal)) match {
          case (Some(p), Some(q)) => p.compare(q)
          case _                  => x.asString.getOrElse(x.noSpaces).compareTo(y.asString.getOrElse(y.noSpaces))
        }
        (op match {
          case "="         => c == 0
          case "!=" | "<>" => c != 0
          case "<"         => c < 0
          case "<="        => c <= 0
          case ">"         => c > 0
          case _           => c >= 0
        }).asJson
      }
  }

  private def truth(e: Expr, row: Map[String, Json]): Boolean = eval(e, row).asBoolean.getOrElse(false)

  private val SelectRx = """(?is)\s*SELECT\s+(.+?)\s+FROM\s+(`[^`]+`|[^\s;]+)(?:\s+WHERE\s+(.+?))?(\s+EMIT\s+CHANGES)?(?:\s+LIMIT\s+(\d+))?\s*;?\s*""".r

  private def plan(sql: String): Select = sql match {
    case SelectRx(list, from, where, emit, limit) =>
      // These clauses are refused outright, though ksqlDB supports aggregation, joins, windowing
      // and repartitioning in both queries and CREATE ... AS SELECT.
      if ("""(?is).*\b(GROUP\s+BY|JOIN|WINDOW|PARTITION\s+BY|HAVING)\b.*""".r.matches(sql))
        fail("GROUP BY, JOIN, WINDOW, PARTITION BY and HAVING are not supported by this server", sql)
      val src   = sources.getOrElse(ident(from), fail(s"${ident(from)} does not exist.", sql))
      val known = src.columns.map(_.name).toSet + "ROWTIME"
      val items =
        if (list.trim == "*") src.columns.map(c => c.name -> c.name)
        else
          // A select item must be a bare column with an optional AS alias. ksqlDB also allows
          // expressions and function calls, which here fail the column check as unresolved names.
          split(list, ',').map(_.split("(?i)\\s+AS\\s+").toList match {
            case List(c, a) => ident(c) -> ident(a)
            case List(c)    => ident(c) -> ident(c)
            case _          => fail(s"Invalid select item in: $list", sql)
          })
      val cond = Option(where).map(parseExpr)
      (items.map(_._1) ++ cond.toList.flatMap(columnsOf)).find(!known(_)).foreach(c => fail(s"Column '$c' cannot be resolved.", sql))
      Select(items, src, cond, Option(where).getOrElse(""), emit != null, Option(limit).map(_.toInt))
    case _ => fail(s"Only SELECT <columns> FROM <source> [WHERE ...] [EMIT CHANGES] [LIMIT n] is supported: $sql", sql)
  }

  // ---- Kafka records <-> rows (JSON values; KAFKA or JSON keys)

  private def keyJson(src: Source, bytes: Array[Byte]): Json = src.columns.find(_.key) match {
    case None                              => Json.Null
    case Some(_) if bytes == null          => Json.Null
    case Some(_) if src.keyFormat == "JSON" => io.circe.parser.parse(new String(bytes, UTF_8)).getOrElse(Json.Null)
    case Some(c) =>
      (baseType(c.tpe), bytes.length) match {
        case ("INTEGER", 4) => ByteBuffer.wrap(bytes).getInt.asJson
        case ("BIGINT", 8)  => ByteBuffer.wrap(bytes).getLong.asJson
        case ("DOUBLE", 8)  => ByteBuffer.wrap(bytes).getDouble.asJson
        case _              => new String(bytes, UTF_8).asJson
      }
  }

  private def keyBytes(src: Source, row: Map[String, Json]): Array[Byte] = src.columns.find(_.key).map(c => row.getOrElse(c.name, Json.Null)) match {
    case None | Some(Json.Null)             => null
    case Some(v) if src.keyFormat == "JSON" => v.noSpaces.getBytes(UTF_8)
    case Some(v) =>
      val c = src.columns.find(_.key).get
      (baseType(c.tpe), v.asNumber) match {
        case ("INTEGER", Some(n)) => ByteBuffer.allocate(4).putInt(n.toInt.getOrElse(fail(s"$v is not an INTEGER"))).array()
        case ("BIGINT", Some(n))  => ByteBuffer.allocate(8).putLong(n.toLong.getOrElse(fail(s"$v is not a BIGINT"))).array()
        case ("DOUBLE", Some(n))  => ByteBuffer.allocate(8).putDouble(n.toDouble).array()
        case _                    => v.asString.getOrElse(v.noSpaces).getBytes(UTF_8)
      }
  }

  private def valueBytes(src: Source, row: Map[String, Json]): Array[Byte] =
    Json.fromFields(src.columns.filterNot(_.key).map(c => c.name -> row.getOrElse(c.name, Json.Null))).noSpaces.getBytes(UTF_8)

  /** The row of a record (with ROWTIME), or None for a tombstone. */
  private def row(src: Source, rec: ConsumerRecord[Array[Byte], Array[Byte]]): Option[Map[String, Json]] =
    Option(rec.value).map { bytes =>
      val value = io.circe.parser.parse(new String(bytes, UTF_8)).toOption.flatMap(_.asObject).map(_.toList).getOrElse(Nil)
      val key   = keyJson(src, rec.key)
      src.columns.map { c =>
        c.name -> (if (c.key) key else value.find(_._1 == c.name).orElse(value.find(_._1.equalsIgnoreCase(c.name))).fold(Json.Null)(_._2))
      }.toMap + ("ROWTIME" -> rec.timestamp.asJson)
    }

  private def project(sel: Select, r: Map[String, Json]): Map[String, Json] = sel.items.map { case (c, a) => a -> r.getOrElse(c, Json.Null) }.toMap

  private def clientProps(): Properties = {
    val p = new Properties()
    p.put("bootstrap.servers", bootstrap)
    p.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    p.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    p.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer")
    p.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer")
    p.put("enable.auto.commit", "false")
    p
  }

  private def producer() = new KafkaProducer[Array[Byte], Array[Byte]](clientProps())

  private def earliest(props: Map[String, String]): Boolean =
    props.get("auto.offset.reset").orElse(props.get("ksql.streams.auto.offset.reset")).contains("earliest")

  /**
   * Feeds the projected rows of a query to `emit` (None: the stream is idle) until it returns false, the limit is
   * reached, or, for a pull query, the end of the topic as it was when the query started. Returns the rows sent.
   */
  private def run(sel: Select, props: Map[String, String], emit: Option[Json] => Boolean): Int = {
    val c = new KafkaConsumer[Array[Byte], Array[Byte]](clientProps())
    try {
      val parts = c.partitionsFor(sel.from.topic, Duration.ofSeconds(10)).asScala.map(p => new TopicPartition(p.topic, p.partition)).toList
      c.assign(parts.asJava)
      if (!sel.push || earliest(props)) c.seekToBeginning(parts.asJava) else c.seekToEnd(parts.asJava)
      // A pull query here scans its topic from the start up to the end offsets taken when it
      // begins, keeping the last value per key for a TABLE. ksqlDB answers pull queries from its
      // materialized state instead.
      val end   = if (sel.push) Map.empty[TopicPartition, Long] else c.endOffsets(parts.asJava).asScala.map { case (k, v) => k -> v.longValue }.toMap
      val table = mutable.LinkedHashMap.empty[String, Map[String, Json]]
      var sent  = 0
      var open  = true
      var idle  = 0
      def done  = sel.limit.exists(sent >= _)
      def out(r: Map[String, Json]): Unit =
        if (open && !done && sel.where.forall(truth(_, r))) {
          val p = project(sel, r)
          open = emit(Some(sel.items.map(i => p(i._2)).asJson))
          sent += 1
        }
      while (open && !done && (sel.push || parts.exists(p => c.position(p) < end(p)))) {
        val recs = c.poll(Duration.ofMillis(200)).asScala
        recs.foreach { rec =>
          val r = row(sel.from, rec)
          if (sel.from.kind == "TABLE" && !sel.push) {
            val key = Option(rec.key).fold("")(new String(_, ISO_8859_1))
            r.fold(table.remove(key))(table.put(key, _))
          } else r.foreach(out)
        }
        idle = if (recs.isEmpty) idle + 1 else 0
        if (sel.push && idle >= 25) { open = emit(None); idle = 0 }
      }
      table.values.foreach(out)
      sent
    } finally c.close()
  }

  private def props(j: Option[Json]): Map[String, String] =
    j.flatMap(_.asObject).fold(Map.empty[String, String])(_.toMap.map { case (k, v) => k -> v.asString.getOrElse(v.noSpaces) })

  private def streamed(contentType: String)(body: (String => Boolean) => Unit): Streamed =
    Streamed(200, contentType, out => {
      def write(s: String): Boolean =
        try { out.write(s.getBytes(UTF_8)); out.flush(); true }
        catch { case _: IOException => false }
      try body(write)
      catch {
        case Fail(f)      => write(f.body + "\n")
        case e: Exception => write(Json.obj("@type" -> "generic_error".asJson, "error_code" -> 50000.asJson, "message" -> String.valueOf(e.getMessage).asJson).noSpaces + "\n")
      }
    })

  private def queryStream(r: Req): Resp = {
    val c     = r.json.hcursor
    val sql   = c.get[String]("sql").getOrElse(fail("The request has no sql"))
    val sel   = synchronized(plan(sql))
    val id    = if (sel.push) s"transient_${sel.from.name}_${Math.abs(scala.util.Random.nextLong())}" else UUID.randomUUID.toString
    val head  = Json.obj("queryId" -> id.asJson, "columnNames" -> sel.items.map(_._2).asJson, "columnTypes" -> sel.columns.map(x => typeName(x.tpe)).asJson)
    val asArr = r.header("Accept").exists(_.contains("application/json"))
    streamed(if (asArr) "application/json" else "application/vnd.ksqlapi.delimited.v1") { write =>
      write(if (asArr) "[" + head.noSpaces else head.noSpaces + "\n")
      run(sel, props(c.downField("properties").focus), {
        case Some(row) => write(if (asArr) ",\n" + row.noSpaces else row.noSpaces + "\n")
        case None      => write("\n")
      })
      if (asArr) write("]")
    }
  }

  private def query(r: Req): Resp = {
    val c   = r.json.hcursor
    val sql = c.get[String]("ksql").getOrElse(fail("The request has no ksql"))
    val sel = synchronized(plan(sql))
    val schema = sel.columns.map(x => s"`${x.name}` ${typeName(x.tpe)}").mkString(", ")
    streamed("application/json") { write =>
      val id = s"transient_${sel.from.name}_${Math.abs(scala.util.Random.nextLong())}"
      write("[" + Json.obj("header" -> Json.obj("queryId" -> id.asJson, "schema" -> schema.asJson)).noSpaces + ",\n")
      val sent = run(sel, props(c.downField("streamsProperties").focus), {
        case Some(row) => write(Json.obj("row" -> Json.obj("columns" -> row)).noSpaces + ",\n")
        case None      => write("\n")
      })
      val last = if (sel.limit.contains(sent)) "Limit Reached" else "Query Completed"
      write(Json.obj("finalMessage" -> last.asJson).noSpaces + "]\n")
    }
  }

  // ---- statements

  private def ksql(r: Req): Resp = synchronized {
    val c    = r.json.hcursor
    val text = c.get[String]("ksql").getOrElse(fail("The request has no ksql", code = 40000))
    val p    = props(c.downField("streamsProperties").focus)
    val done = mutable.ListBuffer.empty[Json]
    split(text, ';').foreach { st =>
      try done ++= execute(st + ";", p)
      catch {
        case Fail(f) => throw Fail(f.copy(body = io.circe.parser.parse(f.body).fold(_ => f.body, _.mapObject(_.add("entities", done.toList.asJson)).noSpaces)))
        case e: Exception =>
          val why = Option(e.getCause).filter(_ => e.isInstanceOf[ExecutionException]).getOrElse(e)
          throw Fail(Http.json(500, Json.obj("@type" -> "generic_error".asJson, "error_code" -> 50000.asJson, "message" -> s"$why".asJson)))
      }
    }
    Http.json(200, done.toList.asJson)
  }

  private def entity(kind: String, st: String, fields: (String, Json)*): Json =
    Json.obj(("@type" -> kind.asJson) +: ("statementText" -> st.asJson) +: fields :+ ("warnings" -> Json.arr())*)

  private def status(st: String, commandId: String, message: String, queryId: Option[String] = None): Json = {
    sequence += 1
    entity("currentStatus", st,
      "commandId" -> commandId.asJson,
      "commandStatus" -> Json.obj("status" -> "SUCCESS".asJson, "message" -> message.asJson, "queryId" -> queryId.asJson),
      "commandSequenceNumber" -> sequence.asJson)
  }

  private def queryJson(q: Persistent): Json = Json.obj(
    "queryString" -> q.sql.asJson, "sinks" -> List(q.sink.name).asJson, "sinkKafkaTopics" -> List(q.sink.topic).asJson, "id" -> q.id.asJson,
    "statusCount" -> Json.obj(q.state -> 1.asJson), "queryType" -> "PERSISTENT".asJson, "state" -> q.state.asJson
  )

  private def describe(s: Source, extended: Boolean): Json = {
    val counts = List("consumer-total-messages" -> s.consumed, "total-messages" -> s.produced).filter(_._2 > 0)
    val stats =
      if (!extended) Nil
      else
        counts.map { case (n, v) =>
          Json.obj("host" -> Json.obj("host" -> "localhost".asJson), "name" -> n.asJson, "value" -> v.toDouble.asJson, "timestamp" -> s.lastMessage.asJson)
        }
    Json.obj(
      "name" -> s.name.asJson, "windowType" -> Json.Null,
      "readQueries" -> queries.values.filter(_.select.from.name == s.name).map(queryJson).toList.asJson,
      "writeQueries" -> queries.values.filter(_.sink.name == s.name).map(queryJson).toList.asJson,
      "fields" -> fieldsJson(s.columns), "type" -> s.kind.asJson, "timestamp" -> "".asJson,
      "statistics" -> (if (stats.isEmpty) "" else s"${counts.map { case (n, v) => s"$n: $v" }.mkString(" ")} last-message: ${Instant.ofEpochMilli(s.lastMessage)}").asJson,
      "errorStats" -> "".asJson, "extended" -> extended.asJson, "keyFormat" -> s.keyFormat.asJson, "valueFormat" -> "JSON".asJson,
      "topic" -> s.topic.asJson, "partitions" -> s.partitions.asJson, "replication" -> s.replicas.asJson, "statement" -> s.statement.asJson,
      "queryOffsetSummaries" -> Json.arr(),
      "sourceConstraints" -> queries.values.filter(_.select.from.name == s.name).map(_.sink.name).toList.asJson,
      "clusterStatistics" -> stats.asJson, "clusterErrorStats" -> Json.arr()
    )
  }

  private val ListRx      = """(?is)(?:LIST|SHOW)\s+(STREAMS|TABLES|QUERIES)(\s+EXTENDED)?\s*;""".r
  private val DescribeRx  = """(?is)DESCRIBE\s+(`[^`]+`|[^\s;]+)(\s+EXTENDED)?\s*;""".r
  private val ExplainRx   = """(?is)EXPLAIN\s+(`[^`]+`|[^\s;]+)\s*;""".r
  private val DropRx      = """(?is)DROP\s+(STREAM|TABLE)\s+(IF\s+EXISTS\s+)?(`[^`]+`|[^\s;]+)(\s+DELETE\s+TOPIC)?\s*;""".r
  private val TerminateRx = """(?is)TERMINATE\s+([^\s;]+)\s*;""".r
  private val CreateRx    = """(?is)CREATE\s+(OR\s+REPLACE\s+)?(SOURCE\s+)?(STREAM|TABLE)\s+(IF\s+NOT\s+EXISTS\s+)?(`[^`]+`|[^\s(;]+)\s*(.*?);""".r
  private val InsertRx    = """(?is)INSERT\s+INTO\s+(`[^`]+`|[^\s(;]+)\s*(?:\((.*?)\))?\s*VALUES\s*\((.*)\)\s*;""".r

  private def execute(st: String, p: Map[String, String]): Option[Json] = st match {
    case ListRx(what, ext) =>
      val kind = what.toUpperCase.dropRight(1)
      Some(what.toUpperCase match {
        case "QUERIES" => entity("queries", st, "queries" -> queries.values.map(queryJson).toList.asJson)
        case _ if ext != null =>
          entity("source_descriptions", st, "sourceDescriptions" -> sources.values.filter(_.kind == kind).map(describe(_, extended = true)).toList.asJson)
        case plural =>
          entity(plural.toLowerCase, st, plural.toLowerCase -> sources.values.filter(_.kind == kind).map { s =>
            Json.obj("type" -> s.kind.asJson, "name" -> s.name.asJson, "topic" -> s.topic.asJson, "keyFormat" -> s.keyFormat.asJson,
              "valueFormat" -> "JSON".asJson, "isWindowed" -> false.asJson)
          }.toList.asJson)
      })
    case DescribeRx(name, ext) =>
      val s = sources.getOrElse(ident(name), fail(s"Could not find STREAM/TABLE '${ident(name)}' in the Metastore", st))
      Some(entity("sourceDescription", st, "sourceDescription" -> describe(s, ext != null)))
    case ExplainRx(id) =>
      val q = queries.get(id).orElse(queries.get(id.toUpperCase)).getOrElse(fail(s"Query with id:$id does not exist, use SHOW QUERIES to view the full set of running queries.", st))
      val sel = q.select
      val plan =
        s" > [ SINK ] | Schema: ${q.sink.columns.map(c => s"${c.name} ${typeName(c.tpe)}").mkString(", ")} | Topic: ${q.sink.topic}\n" +
          s"\t\t > [ PROJECT ] | ${sel.items.map { case (c, a) => if (c == a) c else s"$c AS $a" }.mkString(", ")}\n" +
          sel.where.fold("")(_ => s"\t\t\t\t > [ FILTER ] | WHERE ${sel.whereText}\n") +
          s"\t\t\t\t\t\t > [ SOURCE ] | Topic: ${sel.from.topic}\n"
      // The topology and execution plan are text assembled here from the filter and projection
      // only, not the Kafka Streams topology and logical plan that ksqlDB returns.
      val topology = s"Source: consumer of [${sel.from.topic}] --> ${sel.where.fold("")(_ => "filter --> ")}project --> Sink: producer to [${q.sink.topic}]\n"
      Some(entity("queryDescription", st, "queryDescription" -> Json.obj(
        "id" -> q.id.asJson, "statementText" -> q.sql.asJson, "windowType" -> Json.Null, "fields" -> fieldsJson(q.sink.columns),
        "sources" -> List(sel.from.name).asJson, "sinks" -> List(q.sink.name).asJson, "topology" -> topology.asJson, "executionPlan" -> plan.asJson,
        "overriddenProperties" -> Json.obj(), "ksqlHostQueryStatus" -> Json.obj(), "queryType" -> "PERSISTENT".asJson, "queryErrors" -> Json.arr(),
        "tasksMetadata" -> Json.arr(), "state" -> q.state.asJson
      )))
    case DropRx(kind, ifExists, name, deleteTopic) => drop(st, kind.toUpperCase, ident(name), ifExists != null, deleteTopic != null)
    case TerminateRx(id) =>
      val ids = if (id.equalsIgnoreCase("ALL")) queries.keys.toList else List(queries.get(id).orElse(queries.get(id.toUpperCase)).fold(fail(s"Unknown queryId: $id", st))(_.id))
      ids.foreach(terminate)
      Some(status(st, s"terminate/$id/execute", "Query terminated."))
    case CreateRx(replace, _, kind, ifNotExists, name, rest) => create(st, kind.toUpperCase, ident(name), rest, replace != null, ifNotExists != null, p)
    case InsertRx(name, cols, values) =>
      insert(st, ident(name), Option(cols).map(split(_, ',').map(ident)), split(values, ',').map(literal))
      None
    case _ if st.trim.toUpperCase.startsWith("SELECT") =>
      fail("The following statement types should be issued to the websocket endpoint '/query':\n\t* PRINT\n\t* SELECT", st)
    // Only the statement forms matched above run here. ksqlDB also accepts others, such as SET,
    // SHOW TOPICS and CREATE TYPE.
    case _ => fail(s"Statement not supported by this server: $st", st)
  }

  private def terminate(id: String): Unit = queries.remove(id).foreach { q =>
    q.running = false
    if (q.thread != null) q.thread.join(10000)
  }

  private def drop(st: String, kind: String, name: String, ifExists: Boolean, deleteTopic: Boolean): Option[Json] =
    sources.get(name) match {
      case None if ifExists => Some(status(st, s"${kind.toLowerCase}/`$name`/drop", s"Source `$name` does not exist."))
      case None             => fail(s"Source $name does not exist.", st)
      case Some(s) if s.kind != kind =>
        fail(s"Incompatible data source type is ${s.kind}, but statement was DROP $kind. Did you mean DROP ${s.kind}?", st)
      case Some(s) =>
        val writers = queries.values.filter(_.sink.name == name).map(_.id).toList
        val readers = queries.values.filter(_.select.from.name == name).map(_.sink.name).toList
        if (writers.nonEmpty)
          fail(s"Cannot drop $name.\nThe following queries write into this source: [${writers.mkString(", ")}].\nYou need to terminate them before dropping $name.", st)
        if (readers.nonEmpty)
          fail(s"Cannot drop $name.\nThe following streams and/or tables read from this source: [${readers.mkString(", ")}].\nYou need to drop them before dropping $name.", st)
        if (deleteTopic) admin.deleteTopics(List(s.topic).asJava).all().get(30, TimeUnit.SECONDS)
        sources.remove(name)
        Some(status(st, s"${kind.toLowerCase}/`$name`/drop", s"Source `$name` (topic: ${s.topic}) was dropped."))
    }

  /** The topic's partition and replica counts, creating it when `partitions` is given and it does not exist. */
  private def topic(name: String, partitions: Option[Int], replicas: Option[Short], st: String): (Int, Int) = {
    def describe() =
      try Some(admin.describeTopics(List(name).asJava).allTopicNames().get(30, TimeUnit.SECONDS).get(name))
      catch { case e: ExecutionException if e.getCause.isInstanceOf[UnknownTopicOrPartitionException] => None }
    val d = describe().orElse {
      partitions.map { n =>
        admin.createTopics(List(new NewTopic(name, Optional.of(Int.box(n)), replicas.fold(Optional.empty[java.lang.Short])(r => Optional.of(Short.box(r))))).asJava)
          .all().get(30, TimeUnit.SECONDS)
        describe().get
      }
    }.getOrElse(fail(
      s"Topic '$name' does not exist. If you want to create a new topic for the stream/table please re-run the statement providing the required 'PARTITIONS' configuration in the WITH clause (and optionally 'REPLICAS').",
      st))
    (d.partitions.size, d.partitions.get(0).replicas.size)
  }

  private def create(st: String, kind: String, name: String, rest: String, replace: Boolean, ifNotExists: Boolean, p: Map[String, String]): Option[Json] = {
    def created = Some(status(st, s"${kind.toLowerCase}/`$name`/create", s"${kind.toLowerCase.capitalize} created"))
    if (sources.contains(name) && ifNotExists) return created
    if (sources.contains(name) && (!replace || queries.values.exists(q => q.sink.name == name || q.select.from.name == name)))
      fail(s"Cannot add ${kind.toLowerCase} '$name': A ${sources(name).kind.toLowerCase} with the same name already exists", st)
    val body      = rest.trim
    val colsEnd   = if (body.startsWith("(")) closing(body, 0) else -1
    val columnDef = if (colsEnd > 0) Some(body.substring(1, colsEnd)) else None
    val after     = body.substring(colsEnd + 1).trim
    val (withText, asSelect) =
      if (after.toUpperCase.startsWith("WITH")) {
        val open = after.indexOf('(')
        val end  = closing(after, open)
        (after.substring(open + 1, end), after.substring(end + 1).trim)
      } else ("", after)
    val props = split(withText, ',').map(_.split("=", 2).map(_.trim)).collect { case Array(k, v) => k.toUpperCase -> literal(v).asString.getOrElse(v) }.toMap
    val format      = props.get("FORMAT").map(_.toUpperCase)
    val valueFormat = props.get("VALUE_FORMAT").map(_.toUpperCase).orElse(format)
    val keyFormat   = props.get("KEY_FORMAT").map(_.toUpperCase).orElse(format).getOrElse("KAFKA")
    // Values must be JSON and keys KAFKA, JSON or NONE, while ksqlDB also supports formats such as
    // AVRO, PROTOBUF and DELIMITED.
    if (valueFormat.exists(_ != "JSON")) fail(s"VALUE_FORMAT '${valueFormat.get}' is not supported by this server; use JSON", st)
    if (!Set("KAFKA", "JSON", "NONE")(keyFormat)) fail(s"KEY_FORMAT '$keyFormat' is not supported by this server; use KAFKA or JSON", st)
    val partitions = props.get("PARTITIONS").map(_.toIntOption.getOrElse(fail("PARTITIONS must be a number", st)))
    val replicas   = props.get("REPLICAS").map(_.toShortOption.getOrElse(fail("REPLICAS must be a number", st)))
    if (asSelect.toUpperCase.startsWith("AS ")) {
      val sel = plan(asSelect.drop(3))
      if (sel.from.kind != kind)
        fail(s"Invalid result type. Your SELECT query produces a ${sel.from.kind}. Please use CREATE ${sel.from.kind} AS SELECT statement instead.", st)
      val topicName = props.getOrElse("KAFKA_TOPIC", name)
      val (n, r)    = topic(topicName, partitions.orElse(Some(sel.from.partitions)), replicas, st)
      val sink      = new Source(name, kind, topicName, sel.from.keyFormat, sel.columns, st, n, r)
      sequence += 1
      val q = new Persistent(s"${if (kind == "STREAM") "CSAS" else "CTAS"}_${name}_$sequence", st, sel, sink)
      sources(name) = sink
      queries(q.id) = q
      start(q, p)
      Some(status(st, s"${kind.toLowerCase}/`$name`/create", s"Created query with ID ${q.id}", Some(q.id)))
    } else {
      if (asSelect.nonEmpty) fail(s"Unexpected text after the WITH clause: $asSelect", st)
      val columns = columnDef.fold(fail(s"The statement does not define any columns.", st))(split(_, ',')).map { c =>
        val (n, t) = c.span(ch => !ch.isWhitespace)
        val isKey  = """(?is).*\s(PRIMARY\s+)?KEY\s*""".r.matches(t)
        Column(ident(n), t.replaceAll("(?is)\\s+(PRIMARY\\s+)?KEY\\s*$", "").trim.toUpperCase, isKey)
      }
      if (kind == "TABLE" && !columns.exists(_.key)) fail("Tables require a PRIMARY KEY. Please define the PRIMARY KEY.", st)
      val topicName = props.getOrElse("KAFKA_TOPIC", fail("Missing required property \"KAFKA_TOPIC\" in WITH clause", st))
      if (valueFormat.isEmpty) fail("Statement is missing the 'VALUE_FORMAT' property from the WITH clause.", st)
      val (n, r) = topic(topicName, partitions, replicas, st)
      sources(name) = new Source(name, kind, topicName, keyFormat, columns, st, n, r)
      created
    }
  }

  private def insert(st: String, name: String, cols: Option[List[String]], values: List[Json]): Unit = {
    val s     = sources.getOrElse(name, fail(s"Cannot insert values into an unknown stream/table: $name", st))
    val names = cols.getOrElse(s.columns.map(_.name))
    if (names.size != values.size) fail(s"Expected a value for each column. Expected Columns: $names. Got $values", st)
    names.find(n => !s.columns.exists(_.name == n)).foreach(n => fail(s"Column name $n does not exist.", st))
    val row = names.zip(values).toMap
    val p   = producer()
    try p.send(new ProducerRecord(s.topic, keyBytes(s, row), valueBytes(s, row))).get(30, TimeUnit.SECONDS)
    finally p.close()
  }

  /** A persistent query: reads its source's topic, filters and projects each row, and writes it to its sink's topic. */
  private def start(q: Persistent, p: Map[String, String]): Unit = {
    val src = q.select.from
    q.thread = new Thread(
      () => {
        val props = clientProps()
        props.put("group.id", s"_confluent-ksql-default_query_${q.id}")
        props.put("auto.offset.reset", if (earliest(p)) "earliest" else "latest")
        val c    = new KafkaConsumer[Array[Byte], Array[Byte]](props)
        val prod = producer()
        try {
          c.subscribe(List(src.topic).asJava)
          while (q.running) {
            c.poll(Duration.ofMillis(200)).asScala.foreach { rec =>
              src.consumed += 1
              src.lastMessage = System.currentTimeMillis
              row(src, rec) match {
                case Some(r) if q.select.where.forall(truth(_, r)) =>
                  val out = project(q.select, r)
                  prod.send(new ProducerRecord(q.sink.topic, keyBytes(q.sink, out), valueBytes(q.sink, out)))
                  q.sink.produced += 1
                  q.sink.lastMessage = src.lastMessage
                case None if src.kind == "TABLE" => prod.send(new ProducerRecord(q.sink.topic, rec.key, null: Array[Byte]))
                case _                           => ()
              }
            }
            prod.flush()
            c.commitSync()
          }
        } catch { case e: Exception => q.state = "ERROR"; System.err.println(s"[ksqldb] query ${q.id} failed: $e") }
        finally { c.close(); prod.close() }
      },
      s"ksqldb-${q.id}"
    )
    q.thread.setDaemon(true)
    q.thread.start()
  }
}
