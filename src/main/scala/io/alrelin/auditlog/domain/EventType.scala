/*
 * Lists the kinds of audit event as case objects nested by service and resource, each carrying a
 * dotted name that mirrors its nesting. Only name is written by the Postgres audit log service, so
 * changing one of these strings changes what gets stored.
 */
package io.alrelin.auditlog.domain

/** `name` is the dotted path of the event, e.g. "Devtools.Topic.Created". */
sealed abstract class EventType(val name: String)

/**
 * The nesting gives references such as EventType.Devtools.Topic.Created, whose name is
 * "Devtools.Topic.Created".
 */
object EventType {
  object Devtools {
    object Topic {
      /**
       * Besides lifecycle and tagging changes, topic events record producing a record and browsing
       * a topic.
       */
      case object ProducedRecord extends EventType("Devtools.Topic.ProducedRecord")
      case object Browsed        extends EventType("Devtools.Topic.Browsed")
      case object Created        extends EventType("Devtools.Topic.Created")
      case object Deleted        extends EventType("Devtools.Topic.Deleted")
      case object Updated        extends EventType("Devtools.Topic.Updated")
      case object Emptied        extends EventType("Devtools.Topic.Emptied")
      case object Tagged         extends EventType("Devtools.Topic.Tagged")
      case object Untagged       extends EventType("Devtools.Topic.Untagged")
    }
    /**
     * Subject events apply to a registry subject or a Glue schema name, as
     * ResourceId.Devtools.Subject allows. Deleting several versions and deleting one version are
     * separate event types.
     */
    object Subject {
      case object Created         extends EventType("Devtools.Subject.Created")
      case object Updated         extends EventType("Devtools.Subject.Updated")
      case object ChangedCompat   extends EventType("Devtools.Subject.ChangedCompat")
      case object Deleted         extends EventType("Devtools.Subject.Deleted")
      case object DeletedVersions extends EventType("Devtools.Subject.DeletedVersions")
      case object DeletedVersion  extends EventType("Devtools.Subject.DeletedVersion")
    }
    object Registry {
      /**
       * A global compatibility change concerns the whole registry, which matches
       * ResourceId.Devtools.SchemaRegistry carrying only a cluster id.
       */
      case object ChangedGlobalCompat extends EventType("Devtools.Registry.ChangedGlobalCompat")
    }
    object ConsumerGroup {
      case object Created    extends EventType("Devtools.ConsumerGroup.Created")
      case object Updated    extends EventType("Devtools.ConsumerGroup.Updated")
      case object Deleted    extends EventType("Devtools.ConsumerGroup.Deleted")
      case object Rebalanced extends EventType("Devtools.ConsumerGroup.Rebalanced")
    }
    /**
     * Task restarts, and turning auto-restart on or off, are event types of their own.
     */
    object Connector {
      case object Created              extends EventType("Devtools.Connector.Created")
      case object Updated              extends EventType("Devtools.Connector.Updated")
      case object Paused               extends EventType("Devtools.Connector.Paused")
      case object Resumed              extends EventType("Devtools.Connector.Resumed")
      case object Restarted            extends EventType("Devtools.Connector.Restarted")
      case object AutoRestartActivated extends EventType("Devtools.Connector.AutoRestartActivated")
      case object AutoRestartStopped   extends EventType("Devtools.Connector.AutoRestartStopped")
      case object Deleted              extends EventType("Devtools.Connector.Deleted")
      case object RestartedTask        extends EventType("Devtools.Connector.RestartedTask")
    }
    /**
     * Tag events are not tied to a cluster, just as ResourceId.Devtools.Tag holds only a name.
     */
    object Tag {
      case object Created extends EventType("Devtools.Tag.Created")
      case object Updated extends EventType("Devtools.Tag.Updated")
      case object Deleted extends EventType("Devtools.Tag.Deleted")
    }
  }
}
