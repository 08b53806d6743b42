package io.alrelin.devtools.api.gql

import caliban.schema.{GenericSchema, Schema}
import io.alrelin.devtools.api.Server

trait LowPriorityImplicits[R0] extends GenericSchema[R0]
trait Schemas[R0, Sub] extends LowPriorityImplicits[R0]:
  type SubEnv      = Sub
  /** The services of this part; R adds the API environment its fields run in. */
  type Env         = R0
  type R           = R0 & SubEnv
  type SchemaR[A]  = Schema[R, A]

  object customSchema extends GenericSchema[R]
  inline def customGen[A]: SchemaR[A] = customSchema.gen[R, A]
  /**
   * GraphQlEnv and RestEnv are both R & R0, so MiddlewareR reduces to that same intersection.
   */
  type GraphQlEnv  = SubEnv & R0
  type RestEnv     = SubEnv & R0
  type MiddlewareR = GraphQlEnv & RestEnv

//Those types are used to have the correct schema injection for each of our subparts
trait GraphQlSchema[R0] extends SecureSchema[R0]

trait ApiSchema[R0] extends Schemas[R0, Server.ApiEnv]

trait SecureSchema[R0] extends Schemas[R0, Server.SecureEnv]
