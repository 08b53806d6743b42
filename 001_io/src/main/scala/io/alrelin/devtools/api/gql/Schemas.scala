package io.alrelin.devtools.api.gql

import caliban.schema.GenericSchema
import io.alrelin.devtools.api.Server

trait LowPriorityImplicits[R0] extends GenericSchema[R0]
trait Schemas[R0, R] extends LowPriorityImplicits[R0]:
  type SubEnv      = R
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
