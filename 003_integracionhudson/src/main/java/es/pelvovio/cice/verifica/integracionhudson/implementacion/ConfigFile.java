/*
 * Builds the XML job definition posted to the Hudson server: a Maven 2 multi-module job that
 * checks out one Subversion location and runs the goals "clean package sonar:sonar". Only the
 * description and the repository URL vary; both are escaped and placed as element text, and every
 * other setting is fixed. The document is returned as an in-memory stream, ready to be copied into
 * an HTTP request body.
 */
package es.pelvovio.cice.verifica.integracionhudson.implementacion;

import java.io.ByteArrayInputStream;

public class ConfigFile {
	
	/**
	 * Package-private, so only classes in this package can call it. The returned stream is new on
	 * each call, holds the whole document and needs no closing.
	 */
	static ByteArrayInputStream getConfig(String descripcion, String url_SVN){

		String xml = "";

		xml += "<?xml version='1.0' encoding='ISO-8859-1'?>";
		xml += "<maven2-moduleset>";
		   xml += "  <actions/>";
		   xml += "  <description>"+escaparXml(descripcion)+"</description>";
		   xml += "  <keepDependencies>false</keepDependencies>";
		   xml += "  <properties/>";
		   xml += "  <scm class='hudson.scm.SubversionSCM'>";
		     xml += "    <locations>";
		       xml += "      <hudson.scm.SubversionSCM_-ModuleLocation>";
		         xml += "        <remote>"+escaparXml(url_SVN)+"</remote>";
		       xml += "      </hudson.scm.SubversionSCM_-ModuleLocation>";
		     xml += "    </locations>";
		     xml += "    <useUpdate>false</useUpdate>";
		     xml += "    <excludedRegions></excludedRegions>";
		     xml += "    <excludedUsers></excludedUsers>";
		     xml += "    <excludedRevprop></excludedRevprop>";
		   xml += "  </scm>";
		   xml += "  <canRoam>true</canRoam>";
		   xml += "  <disabled>false</disabled>";
		   xml += "  <blockBuildWhenUpstreamBuilding>false</blockBuildWhenUpstreamBuilding>";
		   xml += "  <triggers class='vector'/>";
		   xml += "  <concurrentBuild>false</concurrentBuild>";
		   xml += "  <goals>clean package sonar:sonar</goals>";
		   xml += "  <aggregatorStyleBuild>true</aggregatorStyleBuild>";
		   xml += "  <incrementalBuild>false</incrementalBuild>";
		   xml += "  <usePrivateRepository>false</usePrivateRepository>";
		   xml += "  <ignoreUpstremChanges>true</ignoreUpstremChanges>";
		   xml += "  <archivingDisabled>false</archivingDisabled>";
		   xml += "  <reporters/>";
		   xml += "  <publishers/>";
		   xml += "  <buildWrappers/>";
		xml += "</maven2-moduleset>";
		// The bytes come from the platform default charset, so how non-ASCII description text is
		// encoded depends on the JVM's default.
		return new ByteArrayInputStream(xml.getBytes());
	}

	// escapamos los caracteres especiales de XML en el contenido de las etiquetas
	private static String escaparXml(String texto) {
		// A null passes through, and the string concatenation in getConfig then writes the literal
		// text "null" inside the element.
		if (texto == null) {
			return null;
		}
		// The ampersand must be replaced first, otherwise the & in "&lt;" and "&gt;" would be
		// escaped a second time.
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
