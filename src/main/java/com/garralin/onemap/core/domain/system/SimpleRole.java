/*
 * A role by name; ProcessInstanceService.pass matches rolename against step roles.
 */
package com.garralin.onemap.core.domain.system;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SimpleRole {

    private String rolename;
}
