// Stand-in for the Outlook module's Graph gate: reads, lists and creates one kind of Graph resource by path.
package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.process.ProcessHolder;

import org.apache.commons.lang3.tuple.Pair;

public interface Office365Gate<T> {

    IteratorGate<T> bind(GateCriteria criteria);

    T get(GateCriteria criteria);

    T create(GateCriteria criteria);

    // Like get, but a failure gives a null result and sets the criteria's fetch outcome.
    ProcessHolder<Pair<GateCriteria, SessionFactory>, T> getHolder(GateCriteria criteria);
}
