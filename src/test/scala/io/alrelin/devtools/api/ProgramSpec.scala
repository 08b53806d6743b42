/*
 * Starts the whole program through the testkit and checks one GraphQL query and one public REST
 * topic search against it.
 */
package io.alrelin.devtools.api

import io.alrelin.testkit.Program
import io.circe.Json
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class ProgramSpec extends JUnitRunnableSpec {
  def spec = suite("the program, started as its main starts it")(
    test("answers GraphQL with the user's token and the public REST API with the admin token") {
      val gql              = Program.graphql("{ appVersion clusters { definition { name } } }")
      // Searches the topics of the local cluster for the first page of five, sorted by name; only
      // the status and the echoed page are checked.
      val (status, topics) = Program.call("POST", "/public/clusters/local/topics/search", Some(Program.adminToken),
        Some(Json.obj("sort" -> Json.fromString("ByName"), "page" -> Json.fromInt(1), "itemsPerPage" -> Json.fromInt(5))))
      assertTrue(
        gql.hcursor.downField("data").get[String]("appVersion").toOption.contains(io.alrelin.console.BuildInfo.version),
        gql.hcursor.downField("data").downField("clusters").as[List[Json]].toOption.exists(_.size == 2),
        status == 200,
        topics.hcursor.get[Int]("page").toOption.contains(1)
      )
    }
  )
}
