// Stand-in for the Confluent serializers' SubjectNameStrategy interface (subject a schema is registered under).
package io.confluent.kafka.serializers.subject.strategy

import io.confluent.kafka.schemaregistry.ParsedSchema

trait SubjectNameStrategy {
  def subjectName(topic: String, isKey: Boolean, schema: ParsedSchema): String
}
