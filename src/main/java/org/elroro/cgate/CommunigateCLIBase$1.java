package org.elroro.cgate;
