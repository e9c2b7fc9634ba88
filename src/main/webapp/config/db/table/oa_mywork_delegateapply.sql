create table oa_mywork_delegateapply
(
id int identity not null,
guid varchar(50) null,
workid int null,
flowid int null,
process_guid varchar(50) null,
userid_from int null,
userid_to int null,
userid_assess int null,
type_ int null,
state int null,
reason varchar(1000) null,
tip varchar(1000) null,
delegatedate varchar(20) null,
assessdate datetime null,
assesstip int null,
assess_tip varchar(1000) null,
primary key (id)
)
