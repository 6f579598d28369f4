/*
 * Turns a time-indexed DataFrame into per-slice TF-IDF variance scores. Metric values are scaled
 * by k and floored, bucketed into merged time slices, and counted over a sliding window of ratio
 * slices. Each count is then scored with a TF-IDF formula, and the squared gaps between each
 * value's score and its mean score are summed per slice and column, giving one output row per
 * slice. run calls getRDD before getOutputSchema because getRDD records schemaInput.
 */
package com.valbeno.apm.transformer

import com.lnsoft.apm.util.GV

import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType

/**
  * 计算按照时间窗口计算tfidf值
  *
  *
  * @param windowSize 时间窗口大小(s)
  * @param timeStep 应用最短持续时间(s)
  * @param startTime 默认起始时间(使用unix时间格式，从1970开始的毫秒数表示)
  * @param k 计算tf时的参数数组
  *
  */

class TFIDFScala (val windowSize:Int, val slv:Int,val startTime: Long, val timeStep:Int, val k: Array[Double]) extends Serializable {

  /**
   * Window length in merged slices; integer division, so windowSize 10 with slv 3 gives 3.
   */
  var ratio = windowSize / slv

  def Max(a:Long, b:Long):Long =
  {
    return if (a >= b) a else b
  }

  /**
   * Scales by the col-th factor of k and floors, so 7.9 with factor 1.0 gives 7.0; k needs one
   * entry per metric column.
   */
  def division(arg:Double, col:Int):Double={
    return Math.floor(arg * k(col))
  }

  def rowToTuple(row:Row):(Long, Array[Double]) = {
    val length = row.length
    val doubleArr = new Array[Double](length -1)
    var j:Int = 0
    val timeStampIndex = row.fieldIndex("timestamp")//时间
    val timeStamp = row.getLong(timeStampIndex)

    //跳过时间戳列，其他所有列算完TF再打包成数组
    for(i <- 0 to (row.length -1)){
      if(i != timeStampIndex){
        // j counts only metric columns, so k is indexed by metric position rather than by field
        // index.
        doubleArr(j) = division(row.getDouble(i),j)
        j = j + 1
      }
    }
    return (timeStamp,doubleArr)
  }

  /**
   * Stays null until getRDD runs, so getOutputSchema fails if called first.
   */
  var schemaInput:StructType = null

  def getRDD(r1: DataFrame):RDD[(Long, Array[Double])] = {
    val dfrowRDD = r1.rdd
    //输入的schema用于以后输出时重建dataframe
    schemaInput = r1.schema
    val dfRDD = dfrowRDD.map(row =>rowToTuple(row))
    return  dfRDD
  }

  /**
   * E.g. startTime 0, timeStep 10, slv 3 and timestamp 45000 give raw slice 5, then merged slice
   * 2.
   */
  def flat1(s:(Long, Array[Double])):List[List[Double]] = {
    var lst = List[List[Double]]()

    //时间戳ll, s._1是时间戳列
    var ll = (Math.floor((s._1 - startTime) / (timeStep*1000L)).toLong + 1)
    //按slv合并后的时间片序号
    var l = (Math.floor((ll-1) /slv).toLong+1)

    for( i <- 0 to (s._2.length - 1)){
      /*时间片序号，列序号，指标值，1*/
      lst =lst ::: List(List[Double](l,i,s._2(i),1))
    }
    return lst
  }

  /**
   * With ratio 0 the start passes the end and no copies are emitted.
   */
  def ds(s:(Long, Long, Int, String, Int)):List[List[Any]] = {
    var lst = List[List[Any]]()
    for ( i <- s._1 to s._2){
      lst = lst ::: List(List[Any](i,s._3,s._4,s._5))
    }

    return lst
  }

  /**
   * cnt, the largest slice number, serves as the document count, so a pair present in cnt-1 or
   * more slices scores zero or below.
   */
  def run(r1 : DataFrame):DataFrame = {
    //前提：传进来的是dataframe

    val input = getRDD(r1)

    /*过程解释：
    s: (Long, Array[Double]),即s._1是时间戳，s._2[i]是第i列的指标值，s._2的length是指标个数
    遍历每一行数据，变成如下格式：
    [时间片序号，0，第0列的值，1],
    [时间片序号，1，第1列的值，1],
    ......
    [时间片序号，n，第n列的值，1]
     */
    var e = input.flatMap(s => flat1(s)).map(a=>((a(0).toLong, a(1).toInt, a(2).toString), a(3).toInt))


    /*
     * 相同时间片、相同列、相同指标值的计数相加
     * e: org.apache.spark.rdd.RDD[((Long, Int, String), Int)]
     * f: org.apache.spark.rdd.RDD[((Long, Int, String), Int)]
     */
    var f = e.reduceByKey(_+_)

    // Shifts each count back so it starts ratio-1 slices earlier; ds then copies it to every slice
    // from that start to its own, e.g. ratio 3, slice 5 covers 3, 4 and 5. Starts below slice 1 are
    // clipped to 1.
    var dc = f.map(r=>(Max(r._1._1 - ratio + 1, 1),r._1._1, r._1._2, r._1._3, r._2))//时间平移并截断非法时间项

    // Fields pass through ds as Any and are re-parsed from strings. Summing then gives each
    // value's windowed count per slice and column.
    var ww = dc.flatMap(s=> ds(s)).map(a=>((a(0).toString.toLong, a(1).toString.toInt, a(2).toString.toDouble), a(3).toString.toInt)).reduceByKey(_+_)

    // cnt为最大的时间片序号
    val cnt = dc.map(a=>a._2).max

    /*
    * 结果：((列序号, 指标值), 1)
    */
    var g = ww.map(r=>((r._1._2,r._1._3),1))

    /*
    * 类似wordcount，对列序号和指标值相同的项目累加
    */
    var idf = g.reduceByKey(_+_).collectAsMap()

    /*
    * 结果：((时间片序号, 列序号, 指标值), log10(次数+1) * log10(cnt / (累加次数+1)))
    */
    var gg = ww.map(r=>(r._1,math.log10(r._2+1.0)*math.log10(cnt/(idf.get((r._1._2,r._1._3)).get+1.0))))

    //求算术平均值
    var rdd0 = gg.map(r=>(r._1 , r._2, 1))

    var rdd1 = rdd0.map(r=>((r._1._2,r._1._3),(r._2,r._3)))
    var rdd2 = rdd1.reduceByKey((a,b)=>(a._1+b._1,a._2+b._2))
    // Averages only over slices where the pair occurs, since other slices yield no record.
    var avg = rdd2.map(r=>(r._1,(r._2._1/r._2._2)))

    //求每个数据点的权重
    var tmp1 = rdd0.map(r=>((r._1._2,r._1._3),r._1._1,r._2)).map(r=>(r._1,(r._2,r._3)))
    var weight = tmp1.join(avg)

    //求加权方差
    var pf = weight.map(a=>(a._2._1._1,a._1,(a._2._2 - a._2._1._2) * (a._2._2 - a._2._1._2)))
    var pf2 = pf.map(a=>((a._1,a._2._1),(a._2._2,a._3)))
    // Sums squared deviations over all values of a column within a slice; the kept value is
    // discarded next.
    var variance = pf2.reduceByKey((a,b)=>(a._1,a._2+b._2))
    var varResSplit = variance.map(a=>(a._1,(a._2._2)))

    //形成返回结果
    var varRes = varResSplit.groupBy(a=>a._1._1)

    var varRow = varRes.map(arg => iteratableToRow(arg))

    val schemaOutput = getOutputSchema()
    val retDataFrame = GV.sqlContext.createDataFrame(varRow, schemaOutput)

    return  retDataFrame
  }

  /**
   * Slice start in ms, e.g. startTime 0, timeStep 10, slv 3 and slice 2 give 30000; per-column
   * sums follow, sorted with TupleOrder.
   */
  def iteratableToRow(arg:(Long, Iterable[((Long, Int), Double)])):Row = {
    val iters = arg._2
    val iters2 = iters.map(a=>(a._1._2,a._2))
    val index = arg._1
    val timestamp = startTime + (index - 1) * timeStep * 1000 * slv
    val seq = Seq(timestamp)
    //结果排序应该是升序，这样和输入时的timeseries匹配
    val row = Row.fromSeq(seq ++ iters2.toSeq.sorted(TupleOrder).map(a => a._2))
    return row
  }

  /**
   * Timestamp first, then the other input fields in their original order, matching
   * iteratableToRow's rows.
   */
  def getOutputSchema():StructType = {
    val timestampIndex = schemaInput.fieldIndex("timestamp")
    val schemaLength = schemaInput.length
    var fieldArray = new Array[StructField](schemaLength)
    //增加第一列的时间戳field
    fieldArray(0) = schemaInput(timestampIndex)
    //其余列跳过时间戳列依次放入
    var j = 1
    for(i <- 0 to (schemaLength -1)){
      if(i != timestampIndex){
        fieldArray(j) = schemaInput(i)
        j = j + 1
        }
    }
    val schemaOutput = new StructType(fieldArray)
    return schemaOutput
  }
}
