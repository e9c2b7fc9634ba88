create table oa_defer
(
id int identity not null,
guid varchar(50) null,
applyid int null,
workid int null,
flowid int null,
nodeguid varchar(50) null,
process_guid varchar(50) null,
userid_from int null,
userid_to int null,
userid_assess int null,
deferdays int null,
reason varchar(1000) null,
state int null,
startdate varchar(20) null,
enddate varchar(20) null,
applydate datetime null,
assessdate datetime null,
primary key (id)
)
