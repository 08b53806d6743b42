/*
 * Models one stored link between a tag and a named resource in a cluster, with the resource kind
 * kept as text through a doobie Meta.
 */
package io.alrelin.devtools.api.db.model

import doobie.Meta
import enumeratum.{Enum, EnumEntry}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.tag.TagId
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.devtools.api.db.model.TaggedClusterResourceDb.ResourceKind

import java.time.OffsetDateTime

final case class TaggedClusterResourceDb(
    clusterId: ClusterId,
    tagId: TagId,
    resourceName: String,
    resourceKind: ResourceKind,
    createdBy: Option[DevtoolsUserId],
    createdAt: OffsetDateTime
)

object TaggedClusterResourceDb {
  sealed trait ResourceKind extends EnumEntry

  case object ResourceKind extends Enum[ResourceKind] {
    case object Topic extends ResourceKind

    /**
     * findValues gathers the case objects declared here, so a new kind must be added as one to be
     * readable.
     */
    override val values: IndexedSeq[ResourceKind] = findValues

    /**
     * Writing stores entryName, for example "Topic"; reading text that matches no entry fails with
     * the Left message.
     */
    implicit val doobiMeta: Meta[ResourceKind] =
      Meta[String].tiemap(s => withNameOption(s).toRight(s"Unknown IndexKind $s"))(
        _.entryName
      )
  }
}
