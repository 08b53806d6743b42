/*
 * Holds class-name prefix lists grouped by origin, then joins them into a preferred-parent list
 * and a blacklist.
 */
package io.alrelin

package object plugins {
  // Class-name prefixes grouped by origin
  val kafkaSerdePackages       = Vector("org.apache.kafka.", "io.confluent.kafka.", "com.amazonaws.services.schemaregistry.deserializers.")
  val loggingPackages          = Vector("org.slf4j.", "org.apache.log4j.", "org.apache.logging.", "org.apache.commons.logging.", "ch.qos.logback.")
  val javaPackages             = Vector("java.", "jdk.", "javax.", "com.sun.")
  val alrelinPackages        = Vector("io.alrelin.")
  val scalaPackages            = Vector("scala.", "zio.")
  /**
   * Prefixes are joined in the order Java, Scala, logging, then Kafka serde.
   */
  val preferredParentsPackages = javaPackages ++ scalaPackages ++ loggingPackages ++ kafkaSerdePackages
  /**
   * Holds exactly the alrelin prefixes.
   */
  val blacklistParentsPackages = alrelinPackages
}
