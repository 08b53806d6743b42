// Stand-in for tranzactio's DbException (tranzactio not served for Scala 3 here): a failure of the database.
package io.github.gaelrenoux.tranzactio

final case class DbException(cause: Throwable) extends Exception(cause.getMessage, cause)
