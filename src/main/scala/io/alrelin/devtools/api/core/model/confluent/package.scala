/*
 * Declares zio-prelude subtypes over String and Int for resource and API key identifiers, so these
 * ids cannot be swapped at compile time; none overrides the assertion here.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

package object confluent:
  object ResourceId extends Subtype[String] with ExtendedSub[String]
  type ResourceId = ResourceId.Type

  object InternalResourceId extends Subtype[Int] with ExtendedSub[Int]
  type InternalResourceId = InternalResourceId.Type

  object ApiKeyId extends Subtype[String] with ExtendedSub[String]
  type ApiKeyId = ApiKeyId.Type
end confluent
