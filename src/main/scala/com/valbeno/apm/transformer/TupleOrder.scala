package com.valbeno.apm.transformer

/**
  * Orders a window's (column index, value) pairs by column index ascending, the order of the value
  * columns in getOutputSchema.
  */
object TupleOrder extends Ordering[(Int, Double)] {
  def compare(a: (Int, Double), b: (Int, Double)): Int = a._1.compare(b._1)
}
