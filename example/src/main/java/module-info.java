/**
 * Builds the example against the actor stage and actor modules.
 */
module com.calnolio.actor_stage.example {
    requires com.calnolio.actor_stage;
    requires com.calnolio.actor;
}
