/*
 * Runs a command-line poll of one range of PLC objects and prints each event the poller fires. The
 * symbol argument is mapped to a poller type first, so a wrong argument count or an unknown symbol
 * ends with the usage text and exit status 2 before any connection is made. The master must be
 * attached and init called before start. Stop ends polling after the sleep.
 */
import com.belsaria.Unitelway.UnitelwayMaster;
import com.belsaria.Unitelway.UnitelwaySingleTCP;
import com.belsaria.Unitelway.poller.UnitelwayPoller;
import com.belsaria.Unitelway.poller.UnitelwayPollerEvent;
import com.belsaria.common.poller.PollerTimer;

import java.util.Arrays;

/**
 * Polls PLC objects for a few ticks and prints each event:
 *
 *   java -cp target/classes examples/PollPlc.java HOST PORT SYMBOL REF LENGTH
 *
 * e.g. localhost 5020 %SW 0 3
 */
public class PollPlc
{
	public static void main(String[] args) throws Exception
	{
		// The length check comes first so that args[2] is only read when five arguments are
		// present; getPollerType returns null for an unknown symbol such as %XX.
		String type = (args.length == 5) ? UnitelwayPoller.getPollerType(args[2]) : null;
		if (type == null)
		{
			System.err.println("usage: PollPlc HOST PORT SYMBOL(%M %S %MW %MD %MF %KW %KD %SW) REF LENGTH");
			System.exit(2);
		}

		UnitelwayMaster master = UnitelwaySingleTCP.getInstance().connect(args[0], Integer.parseInt(args[1]));
		UnitelwayPoller poller = new UnitelwayPoller(1);
		poller.setUniteMaster(master);
		poller.init(type, Integer.parseInt(args[3]), Integer.parseInt(args[4]));
		poller.addListener(change -> {
			// The poller refills one event object, so values past getValuesLength are left over
			// from earlier ticks; copyOf trims to the valid count. Error events print only their
			// property name.
			UnitelwayPollerEvent event = (UnitelwayPollerEvent) change.getNewValue();
			if (change.getPropertyName().equals(UnitelwayPoller.EVENT_VALUE))
				System.out.println(change.getPropertyName() + " " + args[2] + event.getRef() + " "
						+ Arrays.toString(Arrays.copyOf(event.getValues(), event.getValuesLength())));
			else
				System.out.println(change.getPropertyName());
		});

		// At 500 ms per tick, the 1600 ms sleep leaves room for about three expirations before
		// stop.
		poller.start(new PollerTimer(500));
		Thread.sleep(1600);
		poller.stop();
	}
}
