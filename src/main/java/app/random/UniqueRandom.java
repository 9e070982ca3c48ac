package app.random;

import app.common.App;
import random.RandomFactory;
import random.RandomSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates random integers that differ from the recently returned ones.
 */
public final class UniqueRandom {

	/** Number of recently returned values that are not repeated */
	private final int maxSize;
	private final RandomSource rnd = RandomFactory.create(App.randomSeed());
	private List<Integer> history = new ArrayList<Integer>();

	public UniqueRandom(int maxSize) {
		this.maxSize = maxSize;
	}

	/** Draws values between start and end until one is not in the history. */
	public final int nextUnique(int start, int end) {

    int value;
    do {
      // If the range holds no more distinct values than maxSize, every candidate can be in the
      // history and this loop never ends.
      value = rnd.nextInt(start, end);
    }
    while(history.contains(value));
    // Keeps only the last maxSize values, so older ones may be returned again.
    history.add(value);

    if(history.size() > maxSize) {
      history.remove(0);
    }

    return value;
  }

  /**
   * Draws from 0 up to end, still avoiding recent values.
   */
  public final int next(int end) {return nextUnique(0, end);}

}
