// Stand-in for the Confluent schema-registry library's RestClientException (registry error answer).
package io.confluent.kafka.schemaregistry.client.rest.exceptions

// status: the HTTP status; errorCode: the registry's "error_code" (e.g. 40401), or the status when the body had none.
class RestClientException(message: String, status: Int, errorCode: Int) extends Exception(message) {
  def getStatus: Int    = status
  def getErrorCode: Int = errorCode
}
