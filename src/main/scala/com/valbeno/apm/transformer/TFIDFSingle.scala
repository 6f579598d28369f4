/*
 * Turns a two-column DataFrame of timestamps and values into one score per sliding window. Each
 * row gets a time slot, and its value is rounded down into a word. Each slot is spread over
 * several overlapping windows, and a TF-IDF weight is computed for each (window, word). For each
 * window it then sums the squared gaps between each word's weight and that word's mean weight over
 * all windows. getRDD must run before getOutputSchema, because it stores the input schema that the
 * output reuses.
 */
package com.valbeno.apm.transformer

import org.apache.spark.sql._
import org.apache.spark.sql.types._
import scala.collection.Map
import scala.math._
import com.lnsoft.apm.util.GV

// How to use:
// val tfidf  = new TFIDFSingle(windowSize, slv,  startTime, timeStep, k )
//  val retDataFrame = tfidf.run( dataFrame)
// retDataFrame.show()

class  TFIDFSingle( val windowSize: Int, val slv:Int, val startTime:Long, val timeStep: Int, val k: Double )  extends Serializable{

  /**
   * Slots per window, by integer division; windowSize 6 with slv 2 gives 3.
   */
  var ratio:Int = windowSize/slv
  
  /**
   * Set only by getRDD and null until then, so getOutputSchema throws if it is called first.
   */
  var schemaInput: StructType =null
  
  /**
   * Turns a value into a word; with k 0.5, 59.8 becomes 29.0.
   */
  def division( arg: Double ): Double ={
    return floor( arg*k)
  }
  
  /**
   * The value is read from whichever of columns 0 and 1 is not the timestamp, so the timestamp
   * must sit in one of those two.
   */
  def rowToTuple( row: Row): (Long, Double) = {
    val timeStampIndex = row.fieldIndex("timestamp")
    val timeStamp: Long = row.getLong( timeStampIndex)
    val value: Double = row.getDouble( 1 - timeStampIndex )
    return (timeStamp, value)
  }
  
  def getRDD(r1:DataFrame): org.apache.spark.rdd.RDD[(Long, Double)] ={   
    val dfrowRDD: org.apache.spark.rdd.RDD[Row] = r1.rdd
    schemaInput = r1.schema
    val dfRDD: org.apache.spark.rdd.RDD[(Long, Double)]   = dfrowRDD.map( row => rowToTuple( row))
    return dfRDD
  }

/**
 * Integer divisions truncate before floor is applied; with startTime 0, timeStep 10, slv 3 and
 * timestamp 65000, ll is 7 and the slot is 3.
 */
def  flat1( s:  ( Long, Double) ):  ( Long, Double, Int) = {
    val ll = floor( ( (s._1 -startTime)/(timeStep*1000L) )  ).toLong + 1
    val l = floor(  ( (ll-1) /slv )  ).toLong + 1
    return (  l,   division( s._2),  1)
  }
  
 
//  (34087,29.0,1), ratio = 3
// ==> 
// (34087,29.0,1) ---> 34085,34086,34087
// (34088,29.0,1) -->  34086,34087,34088
  def ds( s: ( Long, Long,  Double, Int) ): List[ List[Double]] ={
     // Expands (first, last, word, count) into one [window, word, count] entry per window id in
     // the inclusive range.
     val lst = ( s._1 to s._2).map( i => List(i.toDouble, s._3, s._4.toDouble) )
    return lst.toList
  }
   
  def run( r1:DataFrame): DataFrame = {
    
    val input: org.apache.spark.rdd.RDD[ (Long, Double) ] = getRDD(r1)
    
    // Each row becomes ((slot, word), 1), so reduceByKey counts occurrences per slot and word.
    val e = input.map(  d => flat1(d) ).map( d =>  ((d._1, d._2), 1 ) )
    val f: org.apache.spark.rdd.RDD[((Long, Double), Int)] = e.reduceByKey(_+_) 
    
    //   f is: ((34086,29.0),2) , ((34087,29.0),3) , ((34088,29.0), 1)
    // ==> word  29,  列表 (34086,2), (34087,3), (34088,1)
    // ratio = 3
    val dc = f.map( a =>(max(a._1._1 - ratio+1, 1L), a._1._1, a._1._2, a._2)  )
    
    //   term frequency in every document
    val ww = dc.flatMap(  s =>  ds(s)   ).map( a => ( (a(0).toLong, a(1)), a(2).toInt)  ).reduceByKey( _+_)   
    // (34086,29) term occur in  2+3+1 = 6 windows
    //  tf(29, window34086) = 2 (times)
    
    // document frequency 
    val g: org.apache.spark.rdd.RDD[(Double, Int)] = ww.map( a => (a._1._2, 1) ).reduceByKey(_+_)
  
    // Document frequencies are collected to the driver and captured by the closure below. The .get
    // there cannot miss, because every word in ww was counted in g.
    val idf: Map[Double, Int] = g.collectAsMap()    
    
    // Fixed numerator of the IDF term; tf 2 and df 9 give log10(3)*log10(1e9/10), about 0.477*8 =
    // 3.82.
    var cnt = 1000000000L
    
    
    //  tf-idf
    //ww: RDD[  ( Long, Double),  Int)] 
    //          (WindowId, entity),  frequency 
    //                    (34086,29.0),2)
   
    val gg = ww.map( a =>   ( a._1,     log10( a._2 + 1.0)*  log10( cnt/ (idf.get( a._1._2).get + 1.0))    ) )
     
    
    //  AVG( TF-IDF)
    //  STDDEV_POP( TF-IDF)
    val rdd0 = gg.map{ case (a, b) =>  (a, b, 1) }
    
    
    //  1. make (entity, tfidf)  pair then reduceByKey to get sum   , total
    //  2. make (entity, count)  pair then reduceByKey to get  (entity, count)
    //  3. total./ count  == avg
    
    val rdd1 = rdd0.map{ case (a, b, c) => (a._2, ( b, c) ) }
    // Sums TF-IDF values and window counts together, so the next line divides them into each
    // word's mean.
    val rdd2 = rdd1.reduceByKey( (a,b) => (a._1+b._1, a._2+b._2) )
    val avg = rdd2.map{ case (a, b) => (a, b._1/b._2) }
   
    
 // 3.  (34086,29,0.2) join (29, avg)   ==> (34086, 29, 0.2, avg)
 // 4.  (34086, 29,  ( 0.2 - avg)^2 )    ===> sum per calltime

    val tmp1 = rdd0.map{ case (a, b, c) => (a._2,  a._1, b) }.map{ case (a, b, c) => (a, ( b, c) ) }
    val weight = tmp1.join(avg)
    
    // Rekeys by window; a tfidf of 0.2 against a mean of 0.5 gives 0.09.
    val pf = weight.map( a =>(  a._2._1._1,  a._1, (a._2._2 - a._2._1._2) * (a._2._2 - a._2._1._2) ) ) 
    


//  (calltime, word,  0.3*0.3)
//  (calltime, word,  0.2*0.2)
//  (calltime, word,  0.5*0.5) 
    
    val pf2 = pf.map{ case (a,b,c) => (a, (b,c)  )  }
    // Adds up the squared deviations of all words in a window. The word kept is just the first one
    // met and is dropped next, so the result is a plain sum.
    val variance = pf2.reduceByKey{  case ( (b1, c1), (b2, c2) )  => ( b1,  c1+c2 )    }
    val result = variance.map{ case (a, (b, c) ) =>  (a,  c) }
   
    val varRow = result.map( a =>  Row(a._1, a._2) )
      
    val schemaOutput: StructType = getOutputSchema()
    
    val retDataFrame: DataFrame = GV.sqlContext.createDataFrame( varRow, schemaOutput )
    retDataFrame.show()
    return retDataFrame
    
  }
  
  // Copies the input's timestamp field, then its other field, so window ids land under the
  // timestamp name and sums under the value name.
  def getOutputSchema(): StructType = {
    val timestampIndex =  schemaInput.fieldIndex("timestamp")
    
    val  schemaLength = schemaInput.length
    val fieldArray = new Array[StructField](schemaLength )
    
    fieldArray(0) = schemaInput( timestampIndex)
    fieldArray(1) = schemaInput( 1 - timestampIndex)
    
    val schemaOutput: StructType  = new StructType( fieldArray)
    return schemaOutput
    
  }
  
   

}
