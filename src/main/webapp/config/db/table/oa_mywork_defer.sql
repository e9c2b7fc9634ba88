create table oa_mywork_defer
(
id int identity not null,
applyid int null,
workid int null,
flowid int null,
nodeguid varchar(50) null,
process_guid varchar(50) null,
userid_from int null,
userid_to int null,
deferdays int null,
reason varchar(1000) null,
summary varchar(1000) null,
state int null,
applydate varchar(30) null,
assessdate datetime null,
assess_tip varchar(1000) null,
primary key (id)
)
