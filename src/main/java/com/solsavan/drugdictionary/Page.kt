package com.solsavan.drugdictionary

/** One bounded page of results. */
data class Page<T>(
  val items: List<T> = emptyList(),
  val offset: Int = 0,
  val limit: Int = AppConfig.PAGE_SIZE,
  /** Whether more items follow this page. */
  val hasMore: Boolean = false,
  /** Total number of items, if known. */
  val totalCount: Long? = null,
) {
  init {
    require(offset >= 0)
    // Keeps the division by limit in pageNumber nonzero.
    require(limit > 0)
  }

  /**
   * One-based and rounds down: offset 45 with limit 30 gives page 2.
   */
  val pageNumber: Int
    get() = offset / limit + 1

  val hasPrevious: Boolean
    get() = offset > 0
}
