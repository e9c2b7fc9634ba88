-- One row per work (oa_mywork), per user who handled a step of it and per group of that user.
-- rq and processdate are given as yyyy.MM.dd HH:mm:ss text, the form the reports compare them with.
-- aqbj finished in time, yqbj finished late with an approved deferral, gqbj finished late without one,
-- zqwj running in time, gqwj running and overdue, zz stopped (state -1); ontime 2 = overdue (StatisticsUtil).
create view v_work_flow_group_user as
select w.id , w.flowid , f.name as flowname , f.displayorder as floworder , f.needassess , w.unit ,
w.subject , w.content , w.searchkeys ,
formatdatetime( w.rq , 'yyyy.MM.dd HH:mm:ss') as rq ,
formatdatetime( w.processdate , 'yyyy.MM.dd HH:mm:ss') as processdate ,
p.executorid as userid , g.groupid , g.groupcode ,
case when w.state=1 and ( w.ontime is null or w.ontime<>2 ) then 1 else 0 end as aqbj ,
case when w.state=1 and w.ontime=2 and exists ( select d.id from oa_mywork_defer d where d.workid=w.id and d.state=1 ) then 1 else 0 end as yqbj ,
case when w.state=1 and w.ontime=2 and not exists ( select d.id from oa_mywork_defer d where d.workid=w.id and d.state=1 ) then 1 else 0 end as gqbj ,
case when w.state=0 and ( w.ontime is null or w.ontime<>2 ) then 1 else 0 end as zqwj ,
case when w.state=0 and w.ontime=2 then 1 else 0 end as gqwj ,
case when w.state=-1 then 1 else 0 end as zz
from oa_mywork w
join oa_flow f on ( w.flowid=f.id )
join ( select distinct workid , executorid from oa_mywork_process ) p on ( p.workid=w.id )
left join oa_group_user g on ( g.userid=p.executorid and g.isgroup=0 )
