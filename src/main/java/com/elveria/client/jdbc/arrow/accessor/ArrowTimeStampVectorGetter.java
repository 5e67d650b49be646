package com.elveria.client.jdbc.arrow.accessor;

import cz.shade.org.apache.arrow.vector.TimeStampVector;

/**
 * Reads one cell of a timestamp vector of any unit and zone.
 */
class ArrowTimeStampVectorGetter {

  static class Holder {
    /** 0 for SQL NULL. */
    int isSet;
    /** The raw value, in the vector's unit. */
    long value;
  }

  interface Getter {
    void get(int index, Holder holder);
  }

  static Getter createGetter(TimeStampVector vector) {
    return (index, holder) -> {
      holder.isSet = vector.isSet(index);
      holder.value = holder.isSet == 0 ? 0 : vector.get(index);
    };
  }
}
