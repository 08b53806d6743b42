/** Names under which the project refers to the memeid UUID library. */
package object raltevik {
  type UUID = memeid.UUID
}
