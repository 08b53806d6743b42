// Stand-in for the metadata indexer, a separate program of the project that is not part of this code: fills the
// cdk_metadata index tables (read by the REST lists and KafkaCacheService) from the broker, the Confluent-compatible
// schema registry and the Kafka Connects of every cluster in cdk_admin.clusters, on start and every INDEXER_INTERVAL_SECONDS.
package standins

import io.circe.{Json, parser}
import org.apache.kafka.clients.admin.{Admin, ListConsumerGroupOffsetsSpec, ListTopicsOptions, OffsetSpec}
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.serialization.ByteArrayDeserializer

import java.io.StringReader
import java.net.URI
import java.net.URLEncoder
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.sql.{Connection, DriverManager, PreparedStatement, ResultSet}
import java.time.{Duration, Instant, OffsetDateTime, ZoneOffset}
import java.util.{Base64, Properties, UUID}
import scala.collection.mutable
import scala.jdk.CollectionConverters.*
import scala.jdk.OptionConverters.*
import scala.util.{Try, Using}

object MetadataIndexer {
  private final case class Cluster(id: UUID, org: Int, slug: String, bootstrap: String, properties: Option[String])
  private final case class Endpoint(url: String, security: Option[String], headers: Option[String])
  private final case class Connect(id: UUID, slug: String, endpoint: Endpoint)

  private final case class TopicRow(name: String, replication: Int, partitions: Int, messages: Long, size: Option[Long], lastActivity: Option[Instant])
  private final case class Assigned(tp: TopicPartition, lag: Option[Long], offset: Option[Long])
  /** A member of the group; the row without a member id holds the committed partitions that no member holds. */
  private final case class MemberRow(memberId: Option[String], clientId: Option[String], instanceId: Option[String], host: Option[String], assigned: List[Assigned])
  private final case class GroupRow(name: String, state: String, members: List[MemberRow], totalLag: Option[Long], topics: List[String], maxLagTime: Option[Long])
  private final case class SubjectRow(subject: String, version: Int, id: Int, schemaType: String, schema: String)
  private final case class ConnectorRow(name: String, cls: Option[String], tpe: Option[String], topics: List[String], running: Int, failed: Int, maxTasks: Int, state: Option[String])

  private val GroupStates = Set("Unknown", "PreparingRebalance", "CompletingRebalance", "Stable", "Dead", "Empty")
  private val http        = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

  private def env(name: String, default: String): String = sys.env.get(name).filter(_.trim.nonEmpty).map(_.trim).getOrElse(default)
  private def log(message: String): Unit                  = System.err.println(s"[indexer] ${Instant.now()} $message")

  def main(args: Array[String]): Unit = {
    val interval = env("INDEXER_INTERVAL_SECONDS", "30").toLong
    val url      = s"jdbc:postgresql://${env("DB_HOST", "localhost")}:${env("DB_PORT", "5432")}/${env("DB_NAME", "console")}"
    log(s"indexing every ${interval}s into $url")
    while (true) {
      try Using.resource(DriverManager.getConnection(url, env("DB_USER", "console"), env("DB_PASSWORD", "console")))(indexAll)
      catch { case e: Exception => log(s"run failed: $e") }
      Thread.sleep(interval * 1000)
    }
  }

  private def indexAll(db: Connection): Unit = {
    given Connection = db
    val clusters = query("select id, organization_id, slug, bootstrap_servers, properties from cdk_admin.clusters")(r =>
      Cluster(r.getObject(1, classOf[UUID]), r.getInt(2), r.getString(3), r.getString(4), Option(r.getString(5)))
    )
    val registries = query("select cluster_id, url, security::text from cdk_admin.schema_registries where kind = 'ConfluentLike'")(r =>
      r.getObject(1, classOf[UUID]) -> Endpoint(r.getString(2), Option(r.getString(3)), None)
    ).toMap
    val connects = query("select cluster_id, id, slug, url, security::text, headers from cdk_admin.kafka_connects")(r =>
      r.getObject(1, classOf[UUID]) -> Connect(r.getObject(2, classOf[UUID]), r.getString(3), Endpoint(r.getString(4), Option(r.getString(5)), Option(r.getString(6))))
    ).groupMap(_._1)(_._2)
    List("cluster_indexes", "topics", "topic_configs", "consumer_groups", "consumer_group_members", "subject_versions", "connectors").foreach { table =>
      update(s"""delete from cdk_metadata.$table t where not exists
                 (select 1 from cdk_admin.clusters c where c.id = t.cluster_id and c.organization_id = t.organization_id)""")
    }
    clusters.foreach { cluster =>
      try indexCluster(cluster, registries.get(cluster.id), connects.getOrElse(cluster.id, Nil))
      catch { case e: Exception => log(s"cluster ${cluster.slug} (${cluster.bootstrap}) not indexed: $e") }
    }
  }

  private def indexCluster(cluster: Cluster, registry: Option[Endpoint], connects: List[Connect])(using db: Connection): Unit = {
    val started = System.currentTimeMillis()
    val props   = new Properties()
    cluster.properties.foreach(p => props.load(new StringReader(p)))
    props.put("bootstrap.servers", cluster.bootstrap)
    props.put("default.api.timeout.ms", "30000")
    props.put("request.timeout.ms", "15000")
    val (topics, configs, groups) = Using.resource(Admin.create(props))(admin => readKafka(admin, props))
    // a registry or Connect that does not answer keeps its earlier rows
    val subjects = registry.map(r => Try(readSubjects(r)).toEither.left.map(e => log(s"registry ${r.url} of ${cluster.slug} not indexed: $e")))
    val connectors = connects.map(c => c -> Try(readConnectors(c.endpoint)).toEither.left.map(e => log(s"Kafka Connect ${c.endpoint.url} of ${cluster.slug} not indexed: $e")))

    val key = Seq(cluster.org, cluster.id)
    db.setAutoCommit(false)
    try {
      List("topics", "topic_configs", "consumer_groups", "consumer_group_members").foreach { table =>
        update(s"delete from cdk_metadata.$table where organization_id = ? and cluster_id = ?", key*)
      }
      batch(
        """insert into cdk_metadata.topics (organization_id, cluster_id, topic, replication_factor, partition_count, message_count, size, last_activity_at)
           values (?, ?, ?, ?, ?, ?, ?, ?)""",
        topics.map(t => key ++ Seq(t.name, t.replication, t.partitions, t.messages, t.size, t.lastActivity))
      )
      batch(
        "insert into cdk_metadata.topic_configs (organization_id, cluster_id, topic, key, value) values (?, ?, ?, ?, ?)",
        configs.map { case (topic, k, v) => key ++ Seq(topic, k, v) }
      )
      batch(
        """insert into cdk_metadata.consumer_groups (organization_id, cluster_id, name, state, members, total_lag, topics, max_lag_time)
           values (?, ?, ?, ?, ?, ?, ?, ?)""",
        groups.map(g => key ++ Seq(g.name, g.state, g.members.count(_.memberId.isDefined), g.totalLag, g.topics.toArray, g.maxLagTime))
      )
      batch(
        """insert into cdk_metadata.consumer_group_members (organization_id, cluster_id, group_name, member_id, client_id, group_instance_id, host, assignments)
           values (?, ?, ?, ?, ?, ?, ?, ?::jsonb)""",
        groups.flatMap(g => g.members.map(m => key ++ Seq(g.name, m.memberId, m.clientId, m.instanceId, m.host, assignments(m.assigned))))
      )
      subjects match {
        case Some(Left(_)) => ()
        case other =>
          update("delete from cdk_metadata.subject_versions where organization_id = ? and cluster_id = ?", key*)
          batch(
            """insert into cdk_metadata.subject_versions (organization_id, cluster_id, cluster_slug, subject, version, schema_id, schema_type, schema)
               values (?, ?, ?, ?, ?, ?, ?, ?)""",
            other.flatMap(_.toOption).getOrElse(Nil).map(s => key ++ Seq(cluster.slug, s.subject, s.version, s.id, s.schemaType, s.schema))
          )
      }
      update(
        "delete from cdk_metadata.connectors where organization_id = ? and cluster_id = ? and not (connect_id = any(?))",
        (key :+ db.createArrayOf("uuid", connects.map(_.id: AnyRef).toArray))*
      )
      connectors.collect { case (connect, Right(rows)) => connect -> rows }.foreach { (connect, rows) =>
        batch(
          """insert into cdk_metadata.connectors (organization_id, cluster_id, connect_id, connect_slug, name, class, type, topics,
               running_tasks, failed_tasks, max_tasks, state, deleted)
             values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, false)
             on conflict (organization_id, cluster_id, connect_id, name) do update set connect_slug = excluded.connect_slug,
               class = excluded.class, type = excluded.type, topics = excluded.topics, running_tasks = excluded.running_tasks,
               failed_tasks = excluded.failed_tasks, max_tasks = excluded.max_tasks, state = excluded.state, deleted = false""",
          rows.map(c => key ++ Seq(connect.id, connect.slug, c.name, c.cls, c.tpe, c.topics.toArray, c.running, c.failed, c.maxTasks, c.state))
        )
        update(
          "update cdk_metadata.connectors set deleted = true where organization_id = ? and cluster_id = ? and connect_id = ? and not (name = any(?))",
          (key ++ Seq(connect.id, rows.map(_.name).toArray))*
        )
      }
      update(
        """insert into cdk_metadata.cluster_indexes (organization_id, cluster_id, indexed_at) values (?, ?, ?)
           on conflict (organization_id, cluster_id) do update set indexed_at = excluded.indexed_at""",
        (key :+ Instant.now())*
      )
      db.commit()
    } catch { case e: Exception => db.rollback(); throw e }
    finally db.setAutoCommit(true)
    log(s"cluster ${cluster.slug}: ${topics.size} topics, ${groups.size} groups in ${System.currentTimeMillis() - started} ms")
  }

  private def assignments(assigned: List[Assigned]): String =
    Json.obj("partitions" -> Json.fromValues(assigned.map { a =>
      Json.obj(
        "topic"         -> Json.fromString(a.tp.topic),
        "partition"     -> Json.fromInt(a.tp.partition),
        "lag"           -> a.lag.fold(Json.Null)(Json.fromLong),
        "currentOffset" -> a.offset.fold(Json.Null)(Json.fromLong)
      )
    })).noSpaces

  // ---- Kafka

  private def readKafka(admin: Admin, props: Properties): (List[TopicRow], List[(String, String, String)], List[GroupRow]) = {
    val names        = admin.listTopics(new ListTopicsOptions().listInternal(true)).names().get().asScala.toList.sorted
    val descriptions = admin.describeTopics(names.asJava).allTopicNames().get().asScala
    val partitions   = descriptions.values.flatMap(d => d.partitions().asScala.map(p => new TopicPartition(d.name, p.partition))).toList
    def offsets(spec: OffsetSpec) =
      admin.listOffsets(partitions.map(_ -> spec).toMap.asJava).all().get().asScala.toMap
    val starts = offsets(OffsetSpec.earliest()).map((tp, info) => tp -> info.offset)
    val ends   = offsets(OffsetSpec.latest()).map((tp, info) => tp -> info.offset)
    val latest = offsets(OffsetSpec.maxTimestamp()).map((tp, info) => tp -> info.timestamp)
    // a topic's size: for each partition the largest of its replicas (the data held once), summed
    val sizes = Try {
      val brokers = admin.describeCluster().nodes().get().asScala.map(n => Integer.valueOf(n.id)).toList
      admin.describeLogDirs(brokers.asJava).allDescriptions().get().asScala.values
        .flatMap(_.asScala.values.flatMap(_.replicaInfos().asScala.map((tp, info) => tp -> info.size)))
        .groupMapReduce(_._1)(_._2)(_ max _)
    }.getOrElse(Map.empty)

    val topics = names.flatMap(descriptions.get).map { d =>
      val tps = d.partitions().asScala.map(p => new TopicPartition(d.name, p.partition)).toList
      val partSizes = tps.flatMap(sizes.get)
      TopicRow(
        d.name,
        d.partitions().asScala.headOption.fold(0)(_.replicas().size),
        tps.size,
        tps.map(tp => ends.getOrElse(tp, 0L) - starts.getOrElse(tp, 0L)).sum,
        Option.when(partSizes.nonEmpty)(partSizes.sum),
        tps.flatMap(latest.get).filter(_ > 0).maxOption.map(Instant.ofEpochMilli)
      )
    }
    val configs = admin.describeConfigs(names.map(n => new ConfigResource(ConfigResource.Type.TOPIC, n)).asJava).all().get().asScala.toList
      .flatMap((resource, config) => config.entries().asScala.filter(_.value != null).map(e => (resource.name, e.name, e.value)))

    val groupIds = admin.listConsumerGroups().all().get().asScala.map(_.groupId).toList.sorted
    val groups =
      if (groupIds.isEmpty) Nil
      else {
        val described = admin.describeConsumerGroups(groupIds.asJava).all().get().asScala
        val committed = admin.listConsumerGroupOffsets(groupIds.map(_ -> new ListConsumerGroupOffsetsSpec()).toMap.asJava).all().get().asScala
          .map((group, offsets) => group -> offsets.asScala.collect { case (tp, o) if o != null => tp -> o.offset }.toMap)
        Using.resource(lagConsumer(props)) { consumer =>
          groupIds.flatMap(id => described.get(id).map(id -> _)).map { (id, d) =>
            val groupOffsets = committed.getOrElse(id, Map.empty)
            val lags         = groupOffsets.map((tp, o) => tp -> ends.get(tp).map(e => (e - o).max(0L)))
            def assigned(tps: Iterable[TopicPartition]) =
              tps.toList.sortBy(tp => (tp.topic, tp.partition)).map(tp => Assigned(tp, lags.get(tp).flatten, groupOffsets.get(tp)))
            val held = d.members().asScala.toList.map { m =>
              MemberRow(Some(m.consumerId), Some(m.clientId), m.groupInstanceId().toScala, Some(m.host), assigned(m.assignment().topicPartitions().asScala))
            }
            val unheld  = groupOffsets.keySet -- held.flatMap(_.assigned.map(_.tp))
            val members = held ++ Option.when(unheld.nonEmpty)(MemberRow(None, None, None, None, assigned(unheld)))
            val state = String.valueOf(d.state())
            GroupRow(
              id,
              if (GroupStates(state)) state else "Unknown",
              members,
              Option.when(groupOffsets.nonEmpty)(lags.values.flatten.sum),
              (groupOffsets.keys ++ members.flatMap(_.assigned.map(_.tp))).map(_.topic).toList.distinct.sorted,
              Option.when(groupOffsets.nonEmpty)(lagSeconds(consumer, groupOffsets.filter((tp, _) => lags.get(tp).flatten.exists(_ > 0))))
            )
          }
        }
      }
    (topics, configs, groups)
  }

  private def lagConsumer(props: Properties): KafkaConsumer[Array[Byte], Array[Byte]] = {
    val p = new Properties()
    p.putAll(props)
    p.put("enable.auto.commit", "false")
    p.put("auto.offset.reset", "earliest")
    p.put("client.id", "metadata-indexer")
    new KafkaConsumer(p, new ByteArrayDeserializer, new ByteArrayDeserializer)
  }

  /** Seconds since the oldest record a group has not read yet was written (0 when it has read everything). */
  private def lagSeconds(consumer: KafkaConsumer[Array[Byte], Array[Byte]], lagging: Map[TopicPartition, Long]): Long =
    if (lagging.isEmpty) 0L
    else {
      consumer.assign(lagging.keys.toList.asJava)
      lagging.foreach((tp, offset) => consumer.seek(tp, offset))
      val first    = mutable.Map.empty[TopicPartition, Long]
      val deadline = System.currentTimeMillis() + 5000
      while (first.size < lagging.size && System.currentTimeMillis() < deadline)
        consumer.poll(Duration.ofMillis(200)).asScala.foreach { r =>
          val tp = new TopicPartition(r.topic, r.partition)
          if (!first.contains(tp)) { first(tp) = r.timestamp; consumer.pause(List(tp).asJava) }
        }
      consumer.unsubscribe()
      val now = System.currentTimeMillis()
      first.values.map(ts => ((now - ts) / 1000).max(0L)).maxOption.getOrElse(0L)
    }

  // ---- schema registry and Kafka Connect over HTTP

  private def enc(s: String): String = URLEncoder.encode(s, UTF_8).replace("+", "%20")

  private def get(endpoint: Endpoint, path: String): Json = {
    val builder = HttpRequest.newBuilder(URI.create(endpoint.url.stripSuffix("/") + path)).timeout(Duration.ofSeconds(30)).header("Accept", "application/json")
    endpoint.security.flatMap(parser.parse(_).toOption).map(_.hcursor).foreach { c =>
      c.get[String]("type").toOption match {
        case Some("BasicAuth") =>
          val user = c.get[String]("username").getOrElse("") + ":" + c.get[String]("password").getOrElse("")
          builder.header("Authorization", "Basic " + Base64.getEncoder.encodeToString(user.getBytes(UTF_8)))
        case Some("BearerToken") => builder.header("Authorization", "Bearer " + c.get[String]("token").getOrElse(""))
        case _                   => ()
      }
    }
    endpoint.headers.foreach { text =>
      val headers = new Properties()
      headers.load(new StringReader(text))
      headers.stringPropertyNames().asScala.foreach(name => builder.header(name, headers.getProperty(name)))
    }
    val response = http.send(builder.GET().build(), HttpResponse.BodyHandlers.ofString())
    if (response.statusCode != 200) throw new IllegalStateException(s"GET $path answered ${response.statusCode}: ${response.body.take(200)}")
    parser.parse(response.body).fold(throw _, identity)
  }

  private def readSubjects(registry: Endpoint): List[SubjectRow] =
    get(registry, "/subjects").as[List[String]].fold(throw _, identity).flatMap { subject =>
      get(registry, s"/subjects/${enc(subject)}/versions").as[List[Int]].fold(throw _, identity).map { version =>
        val c = get(registry, s"/subjects/${enc(subject)}/versions/$version").hcursor
        SubjectRow(
          subject,
          version,
          c.get[Int]("id").fold(throw _, identity),
          c.get[Option[String]]("schemaType").fold(throw _, identity).getOrElse("AVRO"),
          c.get[String]("schema").fold(throw _, identity)
        )
      }
    }

  private def readConnectors(connect: Endpoint): List[ConnectorRow] =
    get(connect, "/connectors?expand=status&expand=info").asObject.toList.flatMap(_.toList).map { (name, json) =>
      val info   = json.hcursor.downField("info")
      val status = json.hcursor.downField("status")
      val config = info.get[Map[String, String]]("config").getOrElse(Map.empty)
      val tasks  = status.downField("tasks").as[List[Json]].getOrElse(Nil).flatMap(_.hcursor.get[String]("state").toOption)
      val topics = Try(get(connect, s"/connectors/${enc(name)}/topics").hcursor.downField(name).get[List[String]]("topics").fold(throw _, identity))
        .getOrElse(config.collect { case (k, v) if Set("kafka.topic", "kafka.topics", "topic", "topics")(k) => v.split(",").map(_.trim).toList }.flatten.filter(_.nonEmpty).toList)
      ConnectorRow(
        name,
        config.get("connector.class"),
        info.get[String]("type").toOption.orElse(status.get[String]("type").toOption),
        topics.distinct.sorted,
        tasks.count(_ == "RUNNING"),
        tasks.count(_ == "FAILED"),
        config.get("tasks.max").flatMap(_.trim.toIntOption).getOrElse(tasks.size),
        status.downField("connector").get[String]("state").toOption
      )
    }

  // ---- JDBC

  private def bind(st: PreparedStatement, args: Seq[Any]): Unit =
    args.zipWithIndex.foreach { (arg, i) =>
      arg match {
        case None    => st.setObject(i + 1, null)
        case Some(v) => bind1(st, i + 1, v)
        case v       => bind1(st, i + 1, v)
      }
    }

  private def bind1(st: PreparedStatement, index: Int, value: Any): Unit =
    value match {
      case i: Instant       => st.setObject(index, OffsetDateTime.ofInstant(i, ZoneOffset.UTC))
      case a: Array[String] => st.setArray(index, st.getConnection.createArrayOf("text", a.map(s => s: AnyRef)))
      case v                => st.setObject(index, v)
    }

  private def query[A](sql: String, args: Any*)(read: ResultSet => A)(using db: Connection): List[A] =
    Using.resource(db.prepareStatement(sql)) { st =>
      bind(st, args)
      Using.resource(st.executeQuery()) { rs =>
        val rows = List.newBuilder[A]
        while (rs.next()) rows += read(rs)
        rows.result()
      }
    }

  private def update(sql: String, args: Any*)(using db: Connection): Int =
    Using.resource(db.prepareStatement(sql)) { st => bind(st, args); st.executeUpdate() }

  private def batch(sql: String, rows: Iterable[Seq[Any]])(using db: Connection): Unit =
    if (rows.nonEmpty) Using.resource(db.prepareStatement(sql)) { st =>
      rows.foreach { row => bind(st, row); st.addBatch() }
      st.executeBatch()
    }
}
