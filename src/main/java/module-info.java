/**
 * Declares the commons module, which exports six packages to every module but the timer
 * implementation package only to three named modules; modules that read it also read
 * java.management.
 */
module com.seldetia.platform.commons {
  requires java.base;
  requires transitive java.management;
  // Static requirements are needed only at compile time, so the module still resolves at run time
  // without these logging libraries or java.xml.
  requires static org.slf4j;
  requires static org.apache.log4j;
  requires static org.apache.logging.log4j;
  requires static org.apache.logging.log4j.core;
  requires static java.xml;
  requires static java.logging;


  exports com.seldetia.platform.commons;
  exports com.seldetia.platform.commons.log;
  exports com.seldetia.platform.commons.management;
  exports com.seldetia.platform.commons.threading;
  exports com.seldetia.platform.commons.timer;
  exports com.seldetia.platform.commons.util;

  exports com.seldetia.platform.commons.timer.impl to
      com.seldetia.platform.connection,
      com.seldetia.platform.apptemplate,
      com.seldetia.platform.protocol;
}
