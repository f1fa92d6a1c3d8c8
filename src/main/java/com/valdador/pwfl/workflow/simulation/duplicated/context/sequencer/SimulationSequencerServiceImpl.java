package com.valdador.pwfl.workflow.simulation.duplicated.context.sequencer;

import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sequences of one simulation (process numbers, numbered variables), kept for the simulation's
 * lifetime: a sequence is created on first use, as SequenceUtils creates the system's database
 * sequences, which CoreTools uses outside a simulation.
 */
public class SimulationSequencerServiceImpl implements SimulationSequencerService {

	static {
		SimulationUtils.assertIsInSimulation();
	}

	private final ConcurrentMap<String, AtomicLong> sequences = new ConcurrentHashMap<>();

	@Override
	public long getNextSequenceValue(String sequenceName) {
		return nextValue(sequenceName, 1, 1);
	}

	/**
	 * Takes what SequenceUtils.nextValue(name, startValue, incrementValue) takes (CoreTools passes the
	 * same arguments to both): a new sequence's first value is the second argument.
	 */
	@Override
	public long nextValue(String name, int max, int increasedBy) {
		AtomicLong sequence = sequences.computeIfAbsent(name, key -> new AtomicLong((long) max - increasedBy));
		return sequence.addAndGet(increasedBy);
	}
}
