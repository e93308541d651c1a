package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.util.IDataSourceProvider;

/** Stand-in for the host's URM framework: a permissions service that chooses among data sources. */
public interface IMultipleSourceService {
    IDataSourceProvider getActiveSource();
}
