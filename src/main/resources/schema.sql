-- Tables read by the program, created at start when missing.

-- cdk_admin (admin helper): organizations, users and their tokens, clusters with their schema registry,
-- Kafka Connects, ksqlDBs and flavor (Aiven, Confluent or gateway), certificates, groups, permissions,
-- audit events.
CREATE SCHEMA IF NOT EXISTS cdk_admin;

CREATE TABLE IF NOT EXISTS cdk_admin.organizations (
    id   integer PRIMARY KEY,
    name text    NOT NULL
);

CREATE TABLE IF NOT EXISTS cdk_admin.users (
    organization_id integer     NOT NULL REFERENCES cdk_admin.organizations (id) ON DELETE CASCADE,
    email           text        NOT NULL,
    created_at      timestamptz NOT NULL DEFAULT now(),
    PRIMARY KEY (organization_id, email)
);

CREATE TABLE IF NOT EXISTS cdk_admin.user_tokens (
    token           text        PRIMARY KEY,
    organization_id integer     NOT NULL,
    user_email      text        NOT NULL,
    name            text        NOT NULL DEFAULT '',
    created_at      timestamptz NOT NULL DEFAULT now(),
    FOREIGN KEY (organization_id, user_email) REFERENCES cdk_admin.users (organization_id, email) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS cdk_admin.admin_tokens (
    token           text        PRIMARY KEY,
    organization_id integer     NOT NULL REFERENCES cdk_admin.organizations (id) ON DELETE CASCADE,
    name            text        NOT NULL,
    created_at      timestamptz NOT NULL DEFAULT now()
);

-- amazon_security: {"type":"FromContext","profile":…} | {"type":"FromRole","role":…}
--   | {"type":"Credentials","accessKeyId":…,"secretKey":…} | {"type":"IAMAnywhere","trustAnchorArn":…,"profileArn":…,"roleArn":…}
-- flavor: {"type":"Aiven","apiToken":…,"project":…,"serviceName":…}
--   | {"type":"Confluent","key":…,"secret":…,"confluentClusterId":…,"confluentEnvironmentId":…}
--   | {"type":"Gateway","url":…,"user":…,"password":…,"virtualCluster":…,"ignoreUntrustedCertificate":…}
CREATE TABLE IF NOT EXISTS cdk_admin.clusters (
    id                                  uuid    PRIMARY KEY,
    organization_id                     integer NOT NULL REFERENCES cdk_admin.organizations (id) ON DELETE CASCADE,
    slug                                text    NOT NULL,
    name                                text    NOT NULL,
    bootstrap_servers                   text    NOT NULL,
    color                               text,
    icon                                text,
    properties                          text,
    ignore_untrusted_certificate        boolean NOT NULL DEFAULT false,
    access_key                          text,
    access_cert                         text,
    amazon_security                     jsonb,
    flavor                              jsonb,
    has_confluent_placement_constraint  boolean NOT NULL DEFAULT false,
    UNIQUE (organization_id, slug)
);

-- kind 'ConfluentLike': url, security, properties, ignore_untrusted_certificate;
-- kind 'Glue': region, registry_name, amazon_security.
-- security: {"type":"BasicAuth","username":…,"password":…} | {"type":"BearerToken","token":…}
--   | {"type":"SSLAuth","accessKey":…,"accessCert":…} | null (no security). The same for Connect and ksqlDB.
CREATE TABLE IF NOT EXISTS cdk_admin.schema_registries (
    id                           uuid    PRIMARY KEY,
    cluster_id                   uuid    NOT NULL UNIQUE REFERENCES cdk_admin.clusters (id) ON DELETE CASCADE,
    kind                         text    NOT NULL CHECK (kind IN ('ConfluentLike', 'Glue')),
    url                          text,
    security                     jsonb,
    properties                   text,
    ignore_untrusted_certificate boolean NOT NULL DEFAULT false,
    region                       text,
    registry_name                text,
    amazon_security              jsonb
);

CREATE TABLE IF NOT EXISTS cdk_admin.kafka_connects (
    id                           uuid    PRIMARY KEY,
    cluster_id                   uuid    NOT NULL REFERENCES cdk_admin.clusters (id) ON DELETE CASCADE,
    slug                         text    NOT NULL,
    name                         text    NOT NULL,
    url                          text    NOT NULL,
    security                     jsonb,
    headers                      text,
    ignore_untrusted_certificate boolean NOT NULL DEFAULT false,
    UNIQUE (cluster_id, slug)
);

CREATE TABLE IF NOT EXISTS cdk_admin.ksqldbs (
    id                           uuid    PRIMARY KEY,
    cluster_id                   uuid    NOT NULL REFERENCES cdk_admin.clusters (id) ON DELETE CASCADE,
    slug                         text    NOT NULL,
    name                         text    NOT NULL,
    url                          text    NOT NULL,
    security                     jsonb,
    ignore_untrusted_certificate boolean NOT NULL DEFAULT false,
    UNIQUE (cluster_id, slug)
);

CREATE TABLE IF NOT EXISTS cdk_admin.certificates (
    id              uuid        PRIMARY KEY DEFAULT gen_random_uuid(),
    organization_id integer     NOT NULL REFERENCES cdk_admin.organizations (id) ON DELETE CASCADE,
    pem             text        NOT NULL,
    created_at      timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS cdk_admin.groups (
    id              integer PRIMARY KEY GENERATED BY DEFAULT AS IDENTITY,
    organization_id integer NOT NULL REFERENCES cdk_admin.organizations (id) ON DELETE CASCADE,
    name            text    NOT NULL,
    is_admin        boolean NOT NULL DEFAULT false,
    UNIQUE (organization_id, name)
);

CREATE TABLE IF NOT EXISTS cdk_admin.group_members (
    group_id   integer NOT NULL REFERENCES cdk_admin.groups (id) ON DELETE CASCADE,
    user_email text NOT NULL,
    PRIMARY KEY (group_id, user_email)
);

-- A grant to a user (user_email) or a group (group_id). resource_type: Cluster, Topic, ConsumerGroup, Subject,
-- KafkaConnect (named '<connect id>/<connector>'), KsqlDB (named by its id). resource_pattern: '*', a prefix
-- ending in '*', or an exact name. cluster_id (as text): the cluster the grant is limited to, or null for all.
-- Members of an admin group hold every permission.
CREATE TABLE IF NOT EXISTS cdk_admin.permissions (
    id               bigserial PRIMARY KEY,
    organization_id  integer   NOT NULL REFERENCES cdk_admin.organizations (id) ON DELETE CASCADE,
    user_email       text,
    group_id         integer   REFERENCES cdk_admin.groups (id) ON DELETE CASCADE,
    resource_type    text      NOT NULL,
    cluster_id       text,
    resource_pattern text      NOT NULL DEFAULT '*',
    permission       text      NOT NULL,
    CHECK ((user_email IS NULL) <> (group_id IS NULL))
);
CREATE INDEX IF NOT EXISTS permissions_user_idx ON cdk_admin.permissions (organization_id, user_email);

CREATE TABLE IF NOT EXISTS cdk_admin.audit_events (
    id                   bigserial   PRIMARY KEY,
    created_at           timestamptz NOT NULL DEFAULT now(),
    event_type           text        NOT NULL,
    client_id            text        NOT NULL,
    service              text        NOT NULL,
    organization_id      integer     NOT NULL,
    user_email           text        NOT NULL,
    resource_id          text        NOT NULL,
    related_resource_ids text[]      NOT NULL,
    context              jsonb
);

-- Data masking policies. compliance: GDPR | PCI_DSS; kind: PII | FINANCIAL; impact: LOW | HIGH | CRITICAL;
-- masking_rule: MaskAll, or ShowFirst / ShowLast with masking_count characters shown; fields: the masked field
-- names or dotted paths. scope: null (every topic, every user) or {"include": [resource…], "exclude": [user…]},
-- resource {"All": {}} | {"Cluster": {"id": …}} | {"Topic": {"name": …}} | {"ClusterTopic": {"clusterId": …, "topicName": …}}
-- (topic names may hold * and ?), user {"Single": {"email": …}} | {"Group": {"id": …}}.
CREATE TABLE IF NOT EXISTS cdk_admin.policies (
    organization_id integer NOT NULL REFERENCES cdk_admin.organizations (id) ON DELETE CASCADE,
    name            text    NOT NULL,
    compliance      text    NOT NULL,
    kind            text    NOT NULL,
    impact          text    NOT NULL,
    masking_rule    text    NOT NULL CHECK (masking_rule IN ('MaskAll', 'ShowFirst', 'ShowLast')),
    masking_count   integer CHECK ((masking_rule = 'MaskAll') = (masking_count IS NULL)),
    fields          text[]  NOT NULL,
    scope           jsonb,
    PRIMARY KEY (organization_id, name)
);

-- cdk_console and metadata index (db helper)
CREATE SCHEMA IF NOT EXISTS cdk_console;
CREATE SCHEMA IF NOT EXISTS cdk_metadata;

CREATE TABLE IF NOT EXISTS cdk_console.tags (
    id              uuid        PRIMARY KEY,
    organization_id integer     NOT NULL,
    name            text        NOT NULL,
    color           text        NOT NULL,
    created_by      uuid        NOT NULL,
    created_at      timestamptz NOT NULL,
    updated_at      timestamptz,
    UNIQUE (organization_id, name)
);

CREATE TABLE IF NOT EXISTS cdk_console.tagged_cluster_resources (
    cluster_id    uuid        NOT NULL,
    tag_id        uuid        NOT NULL REFERENCES cdk_console.tags (id) ON DELETE CASCADE,
    resource_name text        NOT NULL,
    resource_kind text        NOT NULL,
    created_by    uuid,
    created_at    timestamptz NOT NULL,
    PRIMARY KEY (cluster_id, tag_id, resource_name, resource_kind)
);

-- interval in milliseconds
CREATE TABLE IF NOT EXISTS cdk_console.auto_restart_jobs (
    kafka_connect_id uuid        NOT NULL,
    organization_id  integer     NOT NULL,
    connector_name   text        NOT NULL,
    email            text        NOT NULL,
    interval         bigint      NOT NULL,
    last_run         timestamptz NOT NULL,
    last_restart     timestamptz NOT NULL,
    PRIMARY KEY (kafka_connect_id, organization_id, connector_name)
);

CREATE TABLE IF NOT EXISTS cdk_admin.views (
    id          uuid        PRIMARY KEY,
    cluster_id  uuid        NOT NULL,
    owner_id    uuid        NOT NULL,
    owner_email text        NOT NULL,
    topic_name  text        NOT NULL,
    name        text        NOT NULL,
    kind        text        NOT NULL,
    parameters  jsonb       NOT NULL,
    updated_at  timestamptz NOT NULL,
    shared      boolean     NOT NULL,
    description text        NOT NULL,
    UNIQUE (cluster_id, topic_name, name)
);

-- Metadata index, written by the indexer: one row per indexed cluster with the time of its last run.
CREATE TABLE IF NOT EXISTS cdk_metadata.cluster_indexes (
    organization_id integer     NOT NULL,
    cluster_id      uuid        NOT NULL,
    indexed_at      timestamptz NOT NULL,
    PRIMARY KEY (organization_id, cluster_id)
);

-- labels: a JSON object of strings
CREATE TABLE IF NOT EXISTS cdk_metadata.topics (
    organization_id    integer NOT NULL,
    cluster_id         uuid    NOT NULL,
    topic              text    NOT NULL,
    replication_factor integer NOT NULL,
    partition_count    integer NOT NULL,
    message_count      bigint  NOT NULL,
    size               bigint,
    labels             jsonb   NOT NULL DEFAULT '{}',
    last_activity_at   timestamptz,
    produce_rate       double precision,
    PRIMARY KEY (organization_id, cluster_id, topic)
);

CREATE TABLE IF NOT EXISTS cdk_metadata.topic_configs (
    organization_id integer NOT NULL,
    cluster_id      uuid    NOT NULL,
    topic           text    NOT NULL,
    key             text    NOT NULL,
    value           text    NOT NULL,
    PRIMARY KEY (organization_id, cluster_id, topic, key)
);

-- state: a ConsumerGroupState name; max_lag_time in seconds
CREATE TABLE IF NOT EXISTS cdk_metadata.consumer_groups (
    organization_id integer NOT NULL,
    cluster_id      uuid    NOT NULL,
    name            text    NOT NULL,
    state           text    NOT NULL,
    members         integer NOT NULL,
    total_lag       bigint,
    topics          text[]  NOT NULL DEFAULT '{}',
    max_lag_time    bigint,
    PRIMARY KEY (organization_id, cluster_id, name)
);

-- assignments: {"partitions": [{"topic": …, "partition": …, "lag": …, "currentOffset": …}]}
CREATE TABLE IF NOT EXISTS cdk_metadata.consumer_group_members (
    organization_id   integer NOT NULL,
    cluster_id        uuid    NOT NULL,
    group_name        text    NOT NULL,
    member_id         text,
    client_id         text,
    group_instance_id text,
    host              text,
    assignments       jsonb   NOT NULL DEFAULT '{"partitions": []}'
);
CREATE INDEX IF NOT EXISTS consumer_group_members_cluster ON cdk_metadata.consumer_group_members (organization_id, cluster_id);

-- schema_type: AVRO, PROTOBUF or JSON
CREATE TABLE IF NOT EXISTS cdk_metadata.subject_versions (
    organization_id integer NOT NULL,
    cluster_id      uuid    NOT NULL,
    cluster_slug    text    NOT NULL,
    subject         text    NOT NULL,
    version         integer NOT NULL,
    schema_id       integer NOT NULL,
    schema_type     text    NOT NULL,
    schema          text    NOT NULL,
    PRIMARY KEY (organization_id, cluster_id, subject, version)
);
CREATE INDEX IF NOT EXISTS subject_versions_slug ON cdk_metadata.subject_versions (cluster_slug, subject);

-- deleted: seen by an earlier index run, gone since
CREATE TABLE IF NOT EXISTS cdk_metadata.connectors (
    organization_id integer NOT NULL,
    cluster_id      uuid    NOT NULL,
    connect_id      uuid    NOT NULL,
    connect_slug    text    NOT NULL,
    name            text    NOT NULL,
    class           text,
    type            text,
    topics          text[]  NOT NULL DEFAULT '{}',
    running_tasks   integer NOT NULL DEFAULT 0,
    failed_tasks    integer NOT NULL DEFAULT 0,
    max_tasks       integer NOT NULL DEFAULT 0,
    state           text,
    deleted         boolean NOT NULL DEFAULT false,
    PRIMARY KEY (organization_id, cluster_id, connect_id, name)
);
