package io.alrelin.devtools.api.utils

/** Utils to help manipulate the sortBy() or sorted() methods
  */
object OrderingUtils {

  /**
    * Customizable sort on multiple fields, ex:
    * sortByDescCond(myList, desc)(e => (e.createdDate, e.id))
    * */
  def sortByDescCond[E, O](toSort: List[E], desc: Boolean)(f: E => O)(implicit ord: Ordering[O]): List[E] = {
    // Reversing the ordering, not the result, keeps equal keys in input order when descending.
    toSort.sortBy(f)(if(desc) ord.reverse else ord)
  }

  /** Orders optional longs ascending, where None and -1 both sort last, as infinity. */
  def longOrderingWhereNoneOrMinusOneIsInfinity: Ordering[Option[Long]] =
    (x: Option[Long], y: Option[Long]) => {
      (x.filterNot(_ == -1), y.filterNot(_ == -1)) match {
        case (None, None)       => 0
        // Missing or -1 ranks above every real value, so Some(5) sorts before None and Some(-1).
        case (None, _)          => 1
        case (_, None)          => -1
        case (Some(a), Some(b)) => Ordering.Long.compare(a, b)
      }
    }
}
