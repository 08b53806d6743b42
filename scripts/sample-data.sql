-- Sample rows: an organization, a user with a token, an admin token, a cluster on the local hosts (broker
-- localhost:9092, schema registry http://localhost:8081, Kafka Connect http://localhost:8083) and the user's
-- permissions on it. Run after the program has started once (it creates the tables):
--   PGPASSWORD=console psql -h localhost -U console -d console -f scripts/sample-data.sql
-- Override a value with -v, e.g. -v user_token=my-secret.
\set ON_ERROR_STOP on
\if :{?org_id}      \else \set org_id 1 \endif
\if :{?user_email}  \else \set user_email 'user@example.com' \endif
\if :{?user_token}  \else \set user_token 'user-token' \endif
\if :{?admin_token} \else \set admin_token 'admin-token' \endif
\if :{?cluster_id}  \else \set cluster_id '00000000-0000-0000-0000-000000000001' \endif

INSERT INTO cdk_admin.organizations (id, name) VALUES (:org_id, 'Sample') ON CONFLICT DO NOTHING;
INSERT INTO cdk_admin.users (organization_id, email) VALUES (:org_id, :'user_email') ON CONFLICT DO NOTHING;
INSERT INTO cdk_admin.user_tokens (token, organization_id, user_email, name)
  VALUES (:'user_token', :org_id, :'user_email', 'sample') ON CONFLICT DO NOTHING;
INSERT INTO cdk_admin.admin_tokens (token, organization_id, name)
  VALUES (:'admin_token', :org_id, 'sample-admin') ON CONFLICT DO NOTHING;

INSERT INTO cdk_admin.clusters (id, organization_id, slug, name, bootstrap_servers)
  VALUES (:'cluster_id', :org_id, 'local', 'Local', 'localhost:9092') ON CONFLICT DO NOTHING;
INSERT INTO cdk_admin.schema_registries (id, cluster_id, kind, url)
  VALUES ('00000000-0000-0000-0000-000000000002', :'cluster_id', 'ConfluentLike', 'http://localhost:8081') ON CONFLICT DO NOTHING;
INSERT INTO cdk_admin.kafka_connects (id, cluster_id, slug, name, url)
  VALUES ('00000000-0000-0000-0000-000000000003', :'cluster_id', 'local-connect', 'Local Connect', 'http://localhost:8083')
  ON CONFLICT DO NOTHING;

-- The user sees the cluster, its topics (and reads them), consumer groups, subjects and connectors.
INSERT INTO cdk_admin.permissions (organization_id, user_email, resource_type, cluster_id, resource_pattern, permission)
SELECT :org_id, :'user_email', t, :'cluster_id', '*', p
FROM (VALUES ('Cluster', 'KafkaClustersConnect'), ('Topic', 'KafkaTopicsDescribe'), ('Topic', 'KafkaTopicsRead'),
             ('ConsumerGroup', 'KafkaGroupsDescribe'), ('ConsumerGroup', 'KafkaGroupsRead'), ('Subject', 'KafkaSubjectsRead'),
             ('KafkaConnect', 'KafkaConnectsDescribe'), ('KafkaConnect', 'KafkaConnectsConfigView')) AS g(t, p)
WHERE NOT EXISTS (SELECT 1 FROM cdk_admin.permissions q WHERE q.organization_id = :org_id AND q.user_email = :'user_email'
                  AND q.resource_type = g.t AND q.permission = g.p AND q.cluster_id = :'cluster_id');
