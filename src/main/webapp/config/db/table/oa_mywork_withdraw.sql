create table oa_mywork_withdraw
(
id int identity not null,
workid int null,
flowid int null,
executorid int null,
userid int null,
type_ int null,
reason varchar(1000) null,
summary text null,
handdraw text null,
withdrawdate varchar(30) null,
primary key (id)
)
