/*
 * Names the service an audit event came from; Devtools is the only case.
 */
package io.alrelin.auditlog.domain

sealed trait Service

object Service {
  case object Devtools extends Service
}
