#!/usr/bin/env python3
# Stand-in for the Windows programs the DHub installer runs (reg.exe, sc.exe, cmd.exe,
# powershell.exe, ie4uinit.exe and the WinSW service wrapper), so that the installer can run on a
# machine without Windows. It is not Windows: it keeps registry keys and values, service records
# and the shortcuts it was asked to create as JSON files in the folder named by the environment
# variable DHUB_WINDOWS_STATE, so the installer's later queries see what its earlier commands did.
# What it cannot do (PowerShell scripts, .cmd files) it refuses with exit code 1.
import json
import os
import re
import sys

ROOTS = {"HKEY_LOCAL_MACHINE": "HKLM", "HKEY_CURRENT_USER": "HKCU", "HKEY_CLASSES_ROOT": "HKCR"}


def state_file(name):
    folder = os.environ.get("DHUB_WINDOWS_STATE") or os.path.join(os.path.expanduser("~"), ".dhub-windows-state")
    os.makedirs(folder, exist_ok=True)
    return os.path.join(folder, name)


def load(name):
    try:
        with open(state_file(name), encoding="utf-8") as handle:
            return json.load(handle)
    except FileNotFoundError:
        return {}


def save(name, data):
    with open(state_file(name), "w", encoding="utf-8") as handle:
        json.dump(data, handle, indent=1, sort_keys=True)


def key_name(key):
    root, _, rest = key.partition("\\")
    root = ROOTS.get(root.upper(), root.upper())
    return (root + "\\" + rest).rstrip("\\").lower(), root + "\\" + rest


def reg(args):
    registry = load("registry.json")
    if not args:
        return 1
    command = args[0].lower()
    if command == "import":
        return reg_import(registry, args[1])
    key, shown = key_name(args[1])
    options = parse_options(args[2:])
    value = "" if "/ve" in options else options.get("/v")
    if command == "add":
        entry = registry.setdefault(key, {"name": shown, "values": {}})
        if value is not None:
            entry["values"][value.lower()] = [value or "(Default)", options.get("/t", "REG_SZ"), options.get("/d", "")]
        save("registry.json", registry)
        print("The operation completed successfully.")
        return 0
    if command == "delete":
        if key not in registry:
            print("ERROR: The system was unable to find the specified registry key or value.")
            return 1
        if value is not None:
            registry[key]["values"].pop(value.lower(), None)
        else:
            for name in [k for k in registry if k == key or k.startswith(key + "\\")]:
                del registry[name]
        save("registry.json", registry)
        print("The operation completed successfully.")
        return 0
    if command == "query":
        entry = registry.get(key)
        values = entry["values"] if entry else {}
        if entry is None or (value is not None and value.lower() not in values):
            print("ERROR: The system was unable to find the specified registry key or value.")
            return 1
        print("\n" + entry["name"])
        for name, kind, data in values.values() if value is None else [values[value.lower()]]:
            print("    %s    %s    %s" % (name, kind, data))
        print()
        return 0
    return 1


def parse_options(args):
    options = {}
    index = 0
    while index < len(args):
        flag = args[index].lower()
        if flag in ("/v", "/t", "/d") and index + 1 < len(args):
            options[flag] = args[index + 1]
            index += 2
        else:
            options[flag] = True
            index += 1
    return options


def reg_import(registry, path):
    raw = open(path, "rb").read()
    text = raw.decode("utf-16") if raw[:2] in (b"\xff\xfe", b"\xfe\xff") else raw.decode("utf-8-sig")
    key = None
    for line in text.splitlines():
        line = line.strip()
        if line.startswith("[") and line.endswith("]"):
            key, shown = key_name(line[1:-1])
            registry.setdefault(key, {"name": shown, "values": {}})
            continue
        match = re.match(r'^(@|"((?:[^"\\]|\\.)*)")=(?:"((?:[^"\\]|\\.)*)"|dword:([0-9a-fA-F]+))$', line)
        if key is None or not match:
            continue
        name = "" if match.group(1) == "@" else unescape(match.group(2))
        kind, data = ("REG_DWORD", "0x%x" % int(match.group(4), 16)) if match.group(4) else ("REG_SZ", unescape(match.group(3)))
        registry[key]["values"][name.lower()] = [name or "(Default)", kind, data]
    save("registry.json", registry)
    print("The operation completed successfully.")
    return 0


def unescape(text):
    return re.sub(r"\\(.)", r"\1", text)


def sc(args):
    services = load("services.json")
    command, service_id = args[0].lower(), args[1] if len(args) > 1 else ""
    service = services.get(service_id.lower())
    if service is None:
        print("[SC] OpenService FAILED 1060:\n\nThe specified service does not exist as an installed service.")
        return 1060
    if command == "query":
        print("SERVICE_NAME: %s\n        STATE              : %s" % (service["id"], service["state"]))
    elif command == "qc":
        print("SERVICE_NAME: %s\n        START_TYPE         : %s\n        BINARY_PATH_NAME   : \"%s\"\n        DISPLAY_NAME       : %s"
              % (service["id"], service["start"], service["binary"], service["name"]))
    elif command == "config" and len(args) > 3 and args[2].lower() == "start=":
        service["start"] = {"auto": "2   AUTO_START", "demand": "3   DEMAND_START", "disabled": "4   DISABLED"}[args[3].lower()]
        print("[SC] ChangeServiceConfig SUCCESS")
    elif command == "start":
        if service["start"].endswith("DISABLED"):
            print("[SC] StartService FAILED 1058:\n\nThe service cannot be started because it is disabled.")
            return 1058
        service["state"] = "4  RUNNING"
    elif command == "stop":
        service["state"] = "1  STOPPED"
    elif command == "delete":
        del services[service_id.lower()]
        print("[SC] DeleteService SUCCESS")
    else:
        return 1
    save("services.json", services)
    return 0


def cmd(args):
    line = " ".join(args[1:]) if args and args[0].lower() == "/c" else " ".join(args)
    parts = args[1:] if args and args[0].lower() == "/c" else args
    if parts[:2] == ["mklink", "/J"]:
        os.symlink(parts[3], parts[2])
        print("Junction created for %s <<===>> %s" % (parts[2], parts[3]))
        return 0
    match = re.match(r"^(assoc|ftype) ([^=]+)=(.*)$", line)
    if match:
        key = "HKCR\\" + match.group(2) + ("\\shell\\open\\command" if match.group(1) == "ftype" else "")
        return reg(["add", key, "/ve", "/d", match.group(3), "/f"])
    print("cmd.exe stand-in: not emulated: " + line, file=sys.stderr)
    return 1


def powershell(args):
    script = args[args.index("-Command") + 1] if "-Command" in args else ""
    if "GetFolderPath('Desktop')" in script and "CreateShortcut" not in script:
        print(os.path.join(os.environ.get("USERPROFILE") or os.path.expanduser("~"), "Desktop"))
        return 0
    match = re.search(r"CreateShortcut\('((?:[^']|'')*)'\);\$s\.TargetPath='((?:[^']|'')*)';\$s\.WorkingDirectory='((?:[^']|'')*)'", script)
    if match:
        shortcut, target, workdir = (group.replace("''", "'") for group in match.groups())
        with open(shortcut, "w", encoding="utf-8") as handle:
            handle.write("[stand-in shortcut]\ntarget=%s\nworkdir=%s\n" % (target, workdir))
        shortcuts = load("shortcuts.json")
        shortcuts[shortcut] = target
        save("shortcuts.json", shortcuts)
        return 0
    print("powershell.exe stand-in: not emulated: " + " ".join(args), file=sys.stderr)
    return 1


def wrapper(exe, args):
    if not args or args[0].lower() != "install":
        print("service wrapper stand-in: only 'install' is emulated", file=sys.stderr)
        return 1
    xml = open(os.path.splitext(exe)[0] + ".xml", encoding="utf-8").read()
    service_id = re.search(r"<id>(.*?)</id>", xml).group(1)
    services = load("services.json")
    if service_id.lower() in services:
        print("Service '%s' already exists." % service_id)
        return 1
    name = re.search(r"<name>(.*?)</name>", xml)
    services[service_id.lower()] = {"id": service_id, "name": name.group(1) if name else service_id,
                                    "binary": os.path.abspath(exe), "start": "2   AUTO_START", "state": "1  STOPPED"}
    save("services.json", services)
    print("Installing service '%s'..." % service_id)
    return 0


def main():
    program = sys.argv[1] if len(sys.argv) > 1 and sys.argv[1] in ("reg", "sc", "cmd", "powershell", "ie4uinit") else None
    args = sys.argv[2:] if program else sys.argv[1:]
    if program == "reg":
        return reg(args)
    if program == "sc":
        return sc(args)
    if program == "cmd":
        return cmd(args)
    if program == "powershell":
        return powershell(args)
    if program == "ie4uinit":
        return 0
    return wrapper(sys.argv[0], args)


if __name__ == "__main__":
    sys.exit(main())
