// Stand-in for zio-kafka's zio.kafka.admin.resource types (zio-kafka not served for Scala 3 here), converting to and from kafka-clients.
package zio.kafka.admin.resource

import org.apache.kafka.common.resource.{
  PatternType as JPatternType,
  ResourcePattern as JResourcePattern,
  ResourcePatternFilter as JResourcePatternFilter,
  ResourceType as JResourceType
}

enum ResourceType(val asJava: JResourceType) {
  case Unknown         extends ResourceType(JResourceType.UNKNOWN)
  case Any             extends ResourceType(JResourceType.ANY)
  case Topic           extends ResourceType(JResourceType.TOPIC)
  case Group           extends ResourceType(JResourceType.GROUP)
  case Cluster         extends ResourceType(JResourceType.CLUSTER)
  case TransactionalId extends ResourceType(JResourceType.TRANSACTIONAL_ID)
  case DelegationToken extends ResourceType(JResourceType.DELEGATION_TOKEN)
  case User            extends ResourceType(JResourceType.USER)
}

object ResourceType {
  def fromJava(j: JResourceType): ResourceType = values.find(_.asJava == j).getOrElse(Unknown)
}

enum PatternType(val asJava: JPatternType) {
  case Unknown  extends PatternType(JPatternType.UNKNOWN)
  case Any      extends PatternType(JPatternType.ANY)
  case Match    extends PatternType(JPatternType.MATCH)
  case Literal  extends PatternType(JPatternType.LITERAL)
  case Prefixed extends PatternType(JPatternType.PREFIXED)
}

object PatternType {
  def fromJava(j: JPatternType): PatternType = values.find(_.asJava == j).getOrElse(Unknown)
}

final case class ResourcePattern(resourceType: ResourceType, name: String, patternType: PatternType) {
  def asJava: JResourcePattern = new JResourcePattern(resourceType.asJava, name, patternType.asJava)
}

object ResourcePattern {
  def apply(j: JResourcePattern): ResourcePattern =
    ResourcePattern(ResourceType.fromJava(j.resourceType()), j.name(), PatternType.fromJava(j.patternType()))
}

/** A null name matches any name. */
final case class ResourcePatternFilter(resourceType: ResourceType, name: String, patternType: PatternType) {
  def asJava: JResourcePatternFilter = new JResourcePatternFilter(resourceType.asJava, name, patternType.asJava)
}

object ResourcePatternFilter {
  def apply(j: JResourcePatternFilter): ResourcePatternFilter =
    ResourcePatternFilter(ResourceType.fromJava(j.resourceType()), j.name(), PatternType.fromJava(j.patternType()))
}
