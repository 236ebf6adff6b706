// Stand-in for the Kingdee Cosmic platform: the in-memory data set engine.
package kd.bos.algo;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** A data set of the inputs' rows, one after another. */
    public DataSet createDataSet(Input[] inputs) {
        DataSetBuilder builder = new DataSetBuilder(inputs[0].getRowMeta());
        for (Input input : inputs) {
            input.getRows().forEach(builder::append);
        }
        return builder.build();
    }
}
