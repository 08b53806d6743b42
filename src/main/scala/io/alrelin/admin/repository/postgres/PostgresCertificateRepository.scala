/*
 * Loads an organization's trusted certificates from cdk_admin.certificates through DoobieUtils.run
 * and wraps each PEM text in a Certificate. Its layer is built from the admin data source.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits.*
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{UIO, URLayer}

final class PostgresCertificateRepository(val database: Database) extends CertificateRepository with DoobieUtils {

  override def findByOrganizationId(organizationId: OrganizationId): UIO[List[Certificate]] =
    run {
      // Ordered by created_at, so the oldest certificate comes first. An organization with none
      // yields an empty list.
      sql"select pem from cdk_admin.certificates where organization_id = ${OrganizationId.unwrap(organizationId)} order by created_at"
        .query[String]
        .to[List]
    }.map(_.map(Certificate(_)))
}

object PostgresCertificateRepository {
  val layer: URLayer[AdminDataSource, CertificateRepository] =
    DoobieUtils.buildLayer((_: AdminDataSource).datasource)(new PostgresCertificateRepository(_))
}
