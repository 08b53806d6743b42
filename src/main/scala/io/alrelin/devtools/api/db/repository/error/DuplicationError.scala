/*
 * Conflict error raised when creating a resource whose ID already exists.
 */
package io.alrelin.devtools.api.db.repository.error

import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}

/**
 * Only the detail message includes the resource name; the summary stays the same for every
 * resource.
 */
final case class DuplicationError(resource: String)
    extends ConsoleError(
      ConsoleErrorKind.Conflict,
      "Resource already exists",
      s"Failed to create '$resource' resource. A resource with the same ID already exists"
    )
