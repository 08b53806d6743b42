package io.alrelin.admin.domain.models

/** A CA certificate an organization trusts, in PEM form. */
final case class Certificate(pem: String)
