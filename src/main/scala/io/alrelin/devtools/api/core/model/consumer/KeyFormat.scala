/*
 * Lists the key formats a consumer can use, and derives Caliban GraphQL schema and argument
 * support, a circe JSON codec and a tapir schema for them.
 */
package io.alrelin.devtools.api.core.model.consumer

import caliban.schema.ArgBuilder
import caliban.schema.Schema
import io.circe.Codec
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredEnumCodec

enum KeyFormat:
  case NoFormat, Automatic, StringValue, FloatValue, DoubleValue, LongValue, Json, Bytes, AvroWithSchemaRegistry,
    ProtobufWithSchemaRegistry, JsonWithSchemaRegistry

object KeyFormat:
  given Schema[Any, KeyFormat] = Schema.derived
  given ArgBuilder[KeyFormat] = ArgBuilder.derived

  /**
   * The enum codec below needs this Configuration in scope, and it writes each case as a plain
   * JSON string of its name, such as "LongValue".
   */
  given Configuration = Configuration.default.withoutDiscriminator
  given Codec[KeyFormat] = ConfiguredEnumCodec.derived

  given sttp.tapir.Schema[KeyFormat] =
    sttp.tapir.Schema.derivedEnumeration[KeyFormat].defaultStringBased
