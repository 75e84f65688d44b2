/*
 * Five key strings, one per MadContract table, each naming that resource's list of versions.
 */
package unnamed;

public interface VersionKeys 
{
	String ormmaVersionsKey = "ormma_versions";
	String ormmaBridgeVersionsKey = "ormma_bridge_versions";
	String mraidVersionsKey = "mraid_versions";
	String eventReporterVersionsKey = "event_reporter_versions";
	String builderVersionsKey = "builder_versions"; 
}
