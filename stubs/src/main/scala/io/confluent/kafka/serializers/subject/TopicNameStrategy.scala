// Stand-in for the Confluent serializers' subject name strategies (topic, record, topic-record).
package io.confluent.kafka.serializers.subject

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy

class TopicNameStrategy extends SubjectNameStrategy {
  override def subjectName(topic: String, isKey: Boolean, schema: ParsedSchema): String =
    topic + (if (isKey) "-key" else "-value")
}

class RecordNameStrategy extends SubjectNameStrategy {
  override def subjectName(topic: String, isKey: Boolean, schema: ParsedSchema): String = schema.name()
}

class TopicRecordNameStrategy extends SubjectNameStrategy {
  override def subjectName(topic: String, isKey: Boolean, schema: ParsedSchema): String = topic + "-" + schema.name()
}
