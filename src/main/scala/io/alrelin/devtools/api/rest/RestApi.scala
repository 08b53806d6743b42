/*
 * Combines the environments of every route group with KafkaClientFactory into the one environment
 * the whole REST API needs.
 */
package io.alrelin.devtools.api.rest

import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.rest.schemaregistries.ShemaRegistryRoutes

object RestApi {
  type Env = acl.Routes.AivenEnv
    with accounts.Routes.Env
    with topics.Routes.Env
    with consumergroups.Routes.Env
    with connectors.Routes.Env
    with ShemaRegistryRoutes.Env
    with plugins.Routes.Env
    with KafkaClientFactory
}
