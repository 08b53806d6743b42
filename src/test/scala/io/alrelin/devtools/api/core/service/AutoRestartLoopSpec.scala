/*
 * Runs an end-to-end check against running services. A file-sink connector whose target directory
 * does not exist is created over GraphQL, and auto-restart is turned on for it. The test then
 * polls the console database's jobs table until the background loop records a restart. Finally it
 * removes the connector through the Connect REST API and deletes the job row.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.testkit.Program
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.sql.DriverManager

class AutoRestartLoopSpec extends JUnitRunnableSpec {
  private val name = s"failing-${java.util.UUID.randomUUID()}"

  /**
   * Reads the job's last_restart directly over JDBC. None means no row exists. Right after
   * activation the row is expected to hold a zero timestamp, meaning no restart yet.
   */
  private def lastRestart(): Option[java.sql.Timestamp] = {
    val c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/console", "console", "console")
    try {
      val st = c.prepareStatement("select last_restart from cdk_console.auto_restart_jobs where connector_name = ?")
      st.setString(1, name); val rs = st.executeQuery(); Option.when(rs.next())(rs.getTimestamp(1))
    } finally c.close()
  }

  def spec = suite("the auto-restart loop")(
    test("restarts by itself the failed task of a connector whose auto-restart was turned on over GraphQL") {
      // Quotes are escaped and the newline flattened so the JSON config can sit inside a GraphQL
      // string literal.
      val config = """{"connector.class": "org.apache.kafka.connect.file.FileStreamSinkConnector", "topics": "auto-restart",
                     |"file": "/nonexistent-dir/out.txt", "tasks.max": "1"}""".stripMargin.replace("\"", "\\\"").replace("\n", " ")
      val id     = Program.connectId
      val added  = Program.graphql(s"""mutation { kafkaConnect { addOrUpdateConnector(kafkaConnectId: "$id", connectorName: "$name", connectorConfiguration: "$config") { name } } }""")
      Thread.sleep(3000) // the task starts, and fails on the unwritable file
      val on     = Program.graphql(s"""mutation { kafkaConnect { activateAutoRestart(kafkaConnectId: "$id", connectorName: "$name", interval: 60000) } }""")
      val before = lastRestart()
      val deadline = System.currentTimeMillis() + 30000 // the loop looks every 5 s at jobs checked more than 5 s ago
      // Polling stops at the first non-zero restart time, or when the 30 s deadline passes. Either
      // way, the assertions below decide the result.
      while (lastRestart().forall(_.getTime == 0L) && System.currentTimeMillis() < deadline) Thread.sleep(1000)
      val after = lastRestart()
      HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s"http://localhost:8083/connectors/$name")).DELETE().build(),
        HttpResponse.BodyHandlers.discarding())
      // Clean-up runs before the assertion is built, so the connector and job row are removed
      // whether the checks pass or fail.
      Program.sql("delete from cdk_console.auto_restart_jobs where connector_name = ?", name)
      assertTrue(
        added.hcursor.downField("errors").focus.isEmpty,
        on.hcursor.downField("errors").focus.isEmpty,
        before.exists(_.getTime == 0L),
        after.exists(_.getTime > System.currentTimeMillis() - 60000)
      )
    }
  )
}
